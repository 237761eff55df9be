/*
 * Part of the stand-in for the terminal's driver (a device): a simulated EMV chip card, dual
 * interface (an ATR for the contact slot, type A ISO 14443-4 for the reader). It answers from its
 * own data: SELECT of the PPSE (2PAY.SYS.DDF01, a directory of its applications) and of each
 * application (FCI with label, priority and PDOL), GET PROCESSING OPTIONS (AIP, AFL: SFI 1
 * records 1-2), READ RECORD (track 2 and name; PAN, expiry, sequence number, CDOL1/2, CVM list
 * "online PIN, else signature, else no CVM", issuer action codes: decline when expired, online
 * over the floor limit or when forced), GET DATA (ATC 9F36, PIN tries 9F17, last online ATC 9F13),
 * GENERATE AC (the cryptogram type asked for, an AAC once blocked; the cryptogram is a 3DES CBC
 * MAC of the CDOL data, AIP and ATC under the card's key), EXTERNAL AUTHENTICATE (ARPC = 3DES of
 * ARQC xor ARC) and issuer script commands (class 84: 9000; APPLICATION BLOCK blocks it).
 *
 * Host-facing members: SimEmvCard(pan, expiry YYMMDD), addApp(aid hex, label, priority),
 * tag(tag hex, value hex) (adds or replaces a record tag, e.g. 9F5A program ID, 9F6E form
 * factor, 9F0E/9F0F issuer action codes), arpc(arqc, arc) (the issuer's answer cryptogram).
 */
package com.obmelio.ddiinterface.sim;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SimEmvCard extends SimCpuCard {
    private static final byte[] OK = {(byte) 0x90, 0x00};
    private static final byte[] PPSE = "2PAY.SYS.DDF01".getBytes(StandardCharsets.US_ASCII);
    private static final String CDOL1 = "9F02069F03069F1A0295055F2A029A039C019F3704";
    private static final String CDOL2 = "8A02910A95059F3704";

    private final byte[] mKey = SimCipher.hex("404142434445464748494A4B4C4D4E4F");
    private final Map<String, byte[]> mRecord1 = new LinkedHashMap<>();
    private final Map<String, byte[]> mRecord2 = new LinkedHashMap<>();
    private final List<String[]> mApps = new ArrayList<>();
    private int mAtc;
    private int mLastOnlineAtc;
    private boolean mBlocked;
    private boolean mGpoDone;
    private int mGacCount;
    private byte[] mArqc;

    public SimEmvCard(String pan, String expiry) {
        atr = SimCipher.hex("3B6800000073C84013009000");
        rfKind = RF_TYPE_A;
        uid = Arrays.copyOf(SimCipher.hex(pan.substring(pan.length() - 8)), 4);
        sak = 0x20;
        atqa = new byte[]{0x00, 0x04};
        ats = SimCipher.hex("0578807002");
        String track2 = pan + "D" + expiry.substring(0, 4) + "2010000000000";
        mRecord1.put("57", SimCipher.hex(track2.length() % 2 == 0 ? track2 : track2 + "F"));
        mRecord1.put("5F20", "CARDHOLDER/TEST".getBytes(StandardCharsets.US_ASCII));
        mRecord2.put("5A", SimCipher.hex(pan.length() % 2 == 0 ? pan : pan + "F"));
        mRecord2.put("5F24", SimCipher.hex(expiry));
        mRecord2.put("5F34", new byte[]{0x01});
        mRecord2.put("5F28", SimCipher.hex("0203"));
        mRecord2.put("9F07", SimCipher.hex("FF00"));
        mRecord2.put("9F08", SimCipher.hex("0002"));
        mRecord2.put("8C", SimCipher.hex(CDOL1));
        mRecord2.put("8D", SimCipher.hex(CDOL2));
        mRecord2.put("8E", SimCipher.hex("000000000000000042035E031F03"));
        mRecord2.put("9F0D", SimCipher.hex("0000008800"));
        mRecord2.put("9F0E", SimCipher.hex("0040000000"));
        mRecord2.put("9F0F", SimCipher.hex("0000008800"));
        addApplication(PPSE, new byte[0]);
    }

    public SimEmvCard addApp(String aid, String label, int priority) {
        mApps.add(new String[]{aid, label, Integer.toString(priority)});
        byte[] a5 = SimCipher.concat(tlv("50", label.getBytes(StandardCharsets.US_ASCII)),
                SimCipher.concat(tlv("87", new byte[]{(byte) priority}), tlv("9F38", SimCipher.hex("9F02069F3704"))));
        addApplication(SimCipher.hex(aid), tlv("6F", SimCipher.concat(tlv("84", SimCipher.hex(aid)), tlv("A5", a5))));
        byte[] entries = new byte[0];
        for (String[] app : mApps) {
            entries = SimCipher.concat(entries, tlv("61", SimCipher.concat(tlv("4F", SimCipher.hex(app[0])),
                    SimCipher.concat(tlv("50", app[1].getBytes(StandardCharsets.US_ASCII)),
                            tlv("87", new byte[]{(byte) Integer.parseInt(app[2])})))));
        }
        addApplication(PPSE, tlv("6F", SimCipher.concat(tlv("84", PPSE), tlv("A5", tlv("BF0C", entries)))));
        return this;
    }

    public SimEmvCard tag(String tag, String value) {
        (mRecord1.containsKey(tag.toUpperCase()) ? mRecord1 : mRecord2).put(tag.toUpperCase(), SimCipher.hex(value));
        return this;
    }

    /** The issuer's answer cryptogram for an ARQC and a two-character response code. */
    public byte[] arpc(byte[] arqc, String arc) {
        byte[] block = Arrays.copyOf(arc.getBytes(StandardCharsets.US_ASCII), 8);
        for (int i = 0; i < 8; i++) {
            block[i] ^= arqc[i];
        }
        return SimCipher.crypt(SimCipher.FAMILY_DES, mKey, true, false, null, block);
    }

    @Override
    public byte[] transmit(byte[] apdu) {
        if (apdu.length < 4) {
            return new byte[]{0x67, 0x00};
        }
        int cla = apdu[0] & 0xFF;
        int ins = apdu[1] & 0xFF;
        byte[] data = apdu.length > 5 ? Arrays.copyOfRange(apdu, 5, Math.min(apdu.length, 5 + (apdu[4] & 0xFF))) : new byte[0];
        if (cla == 0x00 && ins == 0xA4) {
            mGpoDone = false;
            mGacCount = 0;
            return super.transmit(apdu);
        }
        boolean appSelected = selected != null && !Arrays.equals(selected, PPSE);
        if (cla == 0x80 && ins == 0xA8 && appSelected) {
            mGpoDone = true;
            mGacCount = 0;
            return SimCipher.concat(tlv("77", SimCipher.concat(tlv("82", SimCipher.hex("1C00")), tlv("94", SimCipher.hex("08010200")))), OK);
        }
        if (cla == 0x00 && ins == 0xB2 && mGpoDone && (apdu[3] & 0xFF) == ((1 << 3) | 4)) {
            Map<String, byte[]> record = apdu[2] == 1 ? mRecord1 : apdu[2] == 2 ? mRecord2 : null;
            if (record == null) {
                return new byte[]{0x6A, (byte) 0x83};
            }
            byte[] body = new byte[0];
            for (Map.Entry<String, byte[]> e : record.entrySet()) {
                body = SimCipher.concat(body, tlv(e.getKey(), e.getValue()));
            }
            return SimCipher.concat(tlv("70", body), OK);
        }
        if (cla == 0x80 && ins == 0xCA) {
            String tag = String.format("%02X%02X", apdu[2], apdu[3]);
            int value = tag.equals("9F36") ? mAtc : tag.equals("9F13") ? mLastOnlineAtc : tag.equals("9F17") ? 3 : -1;
            if (value < 0) {
                return new byte[]{0x6A, (byte) 0x88};
            }
            byte[] v = tag.equals("9F17") ? new byte[]{(byte) value} : new byte[]{(byte) (value >> 8), (byte) value};
            return SimCipher.concat(tlv(tag, v), OK);
        }
        if (cla == 0x80 && ins == 0xAE && mGpoDone && mGacCount < 2) {
            return generateAc(apdu[2] & 0xC0, data);
        }
        if (cla == 0x00 && ins == 0x82 && mArqc != null && data.length >= 10) {
            String arc = new String(Arrays.copyOfRange(data, 8, 10), StandardCharsets.US_ASCII);
            return Arrays.equals(arpc(mArqc, arc), Arrays.copyOf(data, 8)) ? OK.clone() : new byte[]{0x63, 0x00};
        }
        if (cla == 0x84 && appSelected) {
            if (ins == 0x1E) {
                mBlocked = true;
            }
            return OK.clone();
        }
        return super.transmit(apdu);
    }

    private byte[] generateAc(int asked, byte[] data) {
        mGacCount++;
        int cid;
        if (mBlocked) {
            cid = 0x00;
        } else if (mGacCount == 1) {
            cid = asked == 0xC0 ? 0x80 : asked;
        } else {
            if (mArqc == null) {
                return new byte[]{0x69, (byte) 0x85};
            }
            cid = asked == 0x40 ? 0x40 : 0x00;
            mLastOnlineAtc = mAtc;
        }
        if (mGacCount == 1) {
            mAtc++;
            mArqc = null;
        }
        byte[] atc = {(byte) (mAtc >> 8), (byte) mAtc};
        byte[] input = SimCipher.concat(SimCipher.concat(data, SimCipher.hex("1C00")), atc);
        byte[] padded = Arrays.copyOf(input, (input.length / 8 + 1) * 8);
        padded[input.length] = (byte) 0x80;
        byte[] ac = SimCipher.cbcMac(SimCipher.FAMILY_DES, mKey, null, padded);
        if (cid == 0x80) {
            mArqc = ac;
        }
        byte[] body = SimCipher.concat(SimCipher.concat(tlv("9F27", new byte[]{(byte) cid}), tlv("9F36", atc)),
                SimCipher.concat(tlv("9F26", ac), tlv("9F10", SimCipher.hex("06010A03A00000"))));
        return SimCipher.concat(tlv("77", body), OK);
    }

    @Override
    public void powerOff() {
        super.powerOff();
        mGpoDone = false;
        mGacCount = 0;
    }

    private static byte[] tlv(String tag, byte[] value) {
        byte[] t = SimCipher.hex(tag);
        byte[] len = value.length > 0x7F ? new byte[]{(byte) 0x81, (byte) value.length} : new byte[]{(byte) value.length};
        return SimCipher.concat(SimCipher.concat(t, len), value);
    }
}
