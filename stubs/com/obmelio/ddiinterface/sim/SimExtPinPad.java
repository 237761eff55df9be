/*
 * Stand-in for an external PIN pad (a device) plugged into a serial port of the simulated
 * terminal. It speaks the pad's frames (01 12 CMD LEN DATA 03 SUM, 01 15 CMD LEN2 ..., short
 * 01 13 CMD SUM; ack 01 13 20 34; the signature frames 02 CMD LEN2 DATA 03 LRC) and does the
 * pad's work for real: its own master/work key slots (DES/3DES and AES by JCE, SM4 by
 * BouncyCastle), MACs, TDES DUKPT, TR-31 blocks under a KBPK, PIN/amount/text entry and key
 * echo from keys the host presses, its LCD (text, image, QR code, dot-matrix images), LEDs,
 * beeper, versions and serial number, and signature capture. It also answers the older command
 * set (master keys EE/FB, work keys F9/F8 or DC tags 20/21, DD 21/41/42 crypto, DD 22/26 MACs,
 * DC tags 25/26 SM4, E9 online PIN) on a key set of its own. Its ciphers and MACs are SimCipher's,
 * its DUKPT slots DukptStore registers, its key blocks opened by Tr31 (versions B and D only).
 * It acks every 0x12/0x15 frame, then answers a command that has an answer with one data frame
 * echoing the command byte; the older set's crypto refuses a missing key or bad data with the
 * short frame 13 2F instead. It acks the short frames 13 8C (cancel) and 13 BE (device info);
 * a cancel on the pad is the short frame 13 8C.
 *
 * Host-facing (the world outside): onPort(port) (the pad plugged into a port, created on first
 * use), unplug() / plugIn() (a pad that does not answer), reset() (factory state), pressKeys(s)
 * ('0'-'9', 'E' enter, 'C' clear, 'X' cancel; keys pressed before a prompt wait for it),
 * sign(image) (the signer's strokes), and the read-outs lcdLine(n), lcdImage(), lcdQrCode(),
 * shownDotMatrixImage(), leds(), beeps(), volume(), isAndroidMode(), serialNumber(); reader()
 * (its contactless reader, sim.SimExtPadReader: tapCard, removeCard).
 */
package com.obmelio.ddiinterface.sim;

import com.obmelio.ddiinterface.DdiSerial;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SimExtPinPad implements SerialPeer {
    private static final Map<Integer, SimExtPinPad> PADS = new HashMap<>();

    private static final byte ST_OK = 0x00;
    private static final byte ST_NO_KEY = 0x01;
    private static final byte ST_BAD = 0x02;

    /** A key in a slot: its algorithm code (DES 0/1/2 by length, SM4 3, AES 4/5) and value. */
    private static final class Key {
        final int alg;
        final byte[] value;

        Key(int alg, byte[] value) {
            this.alg = alg;
            this.value = value;
        }

        int family() {
            return alg <= 2 ? SimCipher.FAMILY_DES : alg == 3 ? SimCipher.FAMILY_SM4 : SimCipher.FAMILY_AES;
        }
    }

    /** What the pad is prompting for. */
    private enum Prompt { NONE, PIN, DUKPT_PIN, OLD_PIN, OFFLINE_PIN, AMOUNT, TEXT, KEY_ECHO, SIGNATURE }

    private final int portNo;
    private SimSerialPort port;
    private final ByteArrayOutputStream rx = new ByteArrayOutputStream();

    private final Map<Integer, Key> masters = new HashMap<>();
    private final Map<Integer, Key> works = new HashMap<>();
    private final Map<Integer, Key> kbpks = new HashMap<>();
    /** TDES DUKPT slots (bank * 10 + index), registers of the terminal's kind kept by the pad. */
    private final Map<Integer, DukptStore.Reg> dukpts = new HashMap<>();
    /** The key set of the older command set (EE/FB, F9/F8, DD 21/41/42, DC tags 20-26): by slot byte. */
    private final Map<Integer, byte[]> oldMasters = new HashMap<>();
    private final Map<Integer, byte[]> oldTemps = new HashMap<>();
    private final Map<Integer, byte[]> oldWorks = new HashMap<>();
    private boolean oldMkEncrypted;

    private final Map<Integer, String> lcdLines = new HashMap<>();
    private String lcdImage;
    private String lcdQrCode;
    private final Map<String, byte[]> dotImages = new HashMap<>();
    private ByteArrayOutputStream dotLoading;
    private String dotLoadingName;
    private String shownDotImage;
    private final boolean[] leds = new boolean[4];
    private final List<Integer> beeps = new ArrayList<>();
    private int volume = 3;
    private boolean androidMode;
    private String serialNumber = "EP000000001";

    private final StringBuilder keyQueue = new StringBuilder();
    private final SimExtPadReader reader = new SimExtPadReader();
    private final ArrayList<byte[]> signatures = new ArrayList<>();
    private Prompt prompt = Prompt.NONE;
    private byte promptCmd;
    private byte promptSub;
    private byte[] promptPanField;
    private int promptMin;
    private int promptMax;
    private int promptFormat;
    private String promptPan;
    private Key promptKey;
    private int promptDukpt;
    private byte[] promptAllowed;
    private byte[] offlineRandom;
    private final StringBuilder entry = new StringBuilder();

    private SimExtPinPad(int portNo) {
        this.portNo = portNo;
    }

    // ---- host-facing ----

    /** The pad on this serial port, plugged in on first use. */
    public static synchronized SimExtPinPad onPort(int portNo) {
        SimExtPinPad pad = PADS.get(portNo);
        if (pad == null) {
            pad = new SimExtPinPad(portNo);
            PADS.put(portNo, pad);
            pad.plugIn();
        }
        return pad;
    }

    public synchronized void plugIn() {
        port = DdiSerial.attachSerialPeer(portNo, this);
    }

    /** Unplugs the pad: the terminal's frames go unanswered. */
    public synchronized void unplug() {
        DdiSerial.detachSerialPeer(portNo);
    }

    /** Back to factory state: no keys, blank LCD, no prompt, no pressed keys. */
    public synchronized void reset() {
        masters.clear();
        works.clear();
        kbpks.clear();
        dukpts.clear();
        oldMasters.clear();
        oldTemps.clear();
        oldWorks.clear();
        lcdLines.clear();
        lcdImage = null;
        lcdQrCode = null;
        dotImages.clear();
        shownDotImage = null;
        Arrays.fill(leds, false);
        beeps.clear();
        volume = 3;
        androidMode = false;
        keyQueue.setLength(0);
        signatures.clear();
        prompt = Prompt.NONE;
        rx.reset();
        reader.removeCard();
    }

    public synchronized void pressKeys(String keys) {
        keyQueue.append(keys);
        runPrompt();
    }

    /** The signer's strokes (an image); they answer the running or the next signature prompt. */
    public synchronized void sign(byte[] image) {
        signatures.add(image);
        runPrompt();
    }

    public synchronized String lcdLine(int line) {
        return lcdLines.get(line);
    }

    public synchronized String lcdImage() {
        return lcdImage;
    }

    public synchronized String lcdQrCode() {
        return lcdQrCode;
    }

    public synchronized String shownDotMatrixImage() {
        return shownDotImage;
    }

    /** Blue, yellow, green, red. */
    public synchronized boolean[] leds() {
        return leds.clone();
    }

    public synchronized List<Integer> beeps() {
        return new ArrayList<>(beeps);
    }

    public synchronized int volume() {
        return volume;
    }

    public synchronized boolean isAndroidMode() {
        return androidMode;
    }

    public synchronized String serialNumber() {
        return serialNumber;
    }

    public SimExtPadReader reader() {
        return reader;
    }

    // ---- the line ----

    @Override
    public synchronized void onBytesFromTerminal(SimSerialPort from, byte[] data) {
        port = from;
        rx.write(data, 0, data.length);
        byte[] buf = rx.toByteArray();
        int off = 0;
        while (off < buf.length) {
            int used = parseOne(buf, off);
            if (used == 0) {
                break;
            }
            off += used;
        }
        rx.reset();
        rx.write(buf, off, buf.length - off);
    }

    /** Handles one frame at off; returns the bytes used (junk included), 0 when more are needed. */
    private int parseOne(byte[] b, int off) {
        int n = b.length - off;
        if (b[off] == 0x02) {
            if (n < 4) {
                return 0;
            }
            int len = ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
            if (n < 6 + len) {
                return 0;
            }
            byte lrc = 0;
            for (int i = 1; i < 5 + len; i++) {
                lrc ^= b[off + i];
            }
            if (b[off + 4 + len] != 0x03 || b[off + 5 + len] != lrc) {
                return 1;
            }
            onSignFrame(b[off + 1], Arrays.copyOfRange(b, off + 4, off + 4 + len));
            return 6 + len;
        }
        if (b[off] != 0x01) {
            return 1;
        }
        int i = off;
        while (i < b.length && b[i] == 0x01) {
            i++;
        }
        if (b.length - i < 3) {
            return 0;
        }
        byte fid = b[i];
        byte cmd = b[i + 1];
        if (fid == 0x13) {
            if (b[i + 2] != (byte) (0x01 + fid + cmd)) {
                return 1;
            }
            onShortFrame(cmd);
            return i + 3 - off;
        }
        if (fid != 0x12 && fid != 0x15) {
            return 1;
        }
        int p = i + 2;
        int len;
        if (fid == 0x15) {
            if (b.length - p < 2) {
                return 0;
            }
            len = ((b[p] & 0xFF) << 8) | (b[p + 1] & 0xFF);
            p += 2;
        } else {
            len = b[p] & 0xFF;
            p++;
        }
        if (b.length - p < len + 2) {
            return 0;
        }
        int sum = 0x01 + fid + cmd + len + 0x03;
        for (int k = 0; k < len; k++) {
            sum += b[p + k];
        }
        if (b[p + len] != 0x03 || b[p + len + 1] != (byte) sum) {
            return 1;
        }
        sendShort((byte) 0x20);
        onCommand(cmd, Arrays.copyOfRange(b, p, p + len));
        return p + len + 2 - off;
    }

    private void sendShort(byte cmd) {
        port.toTerminal(new byte[]{0x01, 0x13, cmd, (byte) (0x01 + 0x13 + cmd)});
    }

    /** One data frame echoing the command byte (0x15 when longer than 255 bytes). */
    private void reply(byte cmd, byte[] data) {
        boolean lng = data.length > 0xFF;
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(0x01);
        o.write(lng ? 0x15 : 0x12);
        o.write(cmd);
        if (lng) {
            o.write(data.length >> 8);
        }
        o.write(data.length);
        o.write(data, 0, data.length);
        o.write(0x03);
        int sum = 0x01 + (lng ? 0x15 : 0x12) + cmd + data.length + 0x03;
        for (byte x : data) {
            sum += x;
        }
        o.write(sum);
        port.toTerminal(o.toByteArray());
    }

    private void replySign(byte cmd, byte[] data) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(0x02);
        o.write(cmd);
        o.write(data.length >> 8);
        o.write(data.length);
        o.write(data, 0, data.length);
        o.write(0x03);
        byte[] f = o.toByteArray();
        byte lrc = 0;
        for (int i = 1; i < f.length; i++) {
            lrc ^= f[i];
        }
        o.write(lrc);
        port.toTerminal(o.toByteArray());
    }

    private void onShortFrame(byte cmd) {
        if (cmd == (byte) 0x8C) {
            // cancel: end the prompt, back to the main screen
            prompt = Prompt.NONE;
            entry.setLength(0);
            sendShort((byte) 0x20);
        } else if (cmd == (byte) 0xBE) {
            // device info request: the ack tells the terminal a pad is on the line
            sendShort((byte) 0x20);
        }
        // others: no answer
    }

    private void onCommand(byte cmd, byte[] d) {
        switch (cmd & 0xFF) {
            case 0xDD:
                onKeyCommand(d);
                break;
            case 0xDB:
                onDisplayCommand(d);
                break;
            case 0xDC:
                onSystemCommand(d);
                break;
            case 0x8B:
                offlineRandom = d.clone();
                break;
            case 0xE9:
                if (d.length == 2) {
                    startOfflinePin(d);
                } else {
                    startOldOnlinePin(d);
                }
                break;
            case 0xEE:
                // master key download: 03 means the keys come enciphered under the zero transport key
                oldMkEncrypted = d.length > 0 && d[0] == 0x03;
                break;
            case 0xFB: {
                byte[] key = Arrays.copyOfRange(d, 1, d.length);
                if (oldMkEncrypted) {
                    key = SimCipher.crypt(SimCipher.FAMILY_DES, new byte[8], false, false, null, key);
                }
                if (key != null) {
                    oldMasters.put(d[0] & 0xFF, key);
                }
                break;
            }
            case 0xF9:
                oldDecryptToTemp(d, 0, SimCipher.FAMILY_DES);
                break;
            case 0xF8:
                oldMoveToWork(d, 0);
                break;
            default:
                break;
        }
    }

    /** Records mk len key ivLen iv dest: each key deciphered (ECB) under the master into a temporary slot. */
    private void oldDecryptToTemp(byte[] d, int p, int family) {
        while (p + 2 <= d.length) {
            byte[] mk = oldMasters.get(d[p] & 0xFF);
            int len = d[p + 1] & 0xFF;
            byte[] cipher = Arrays.copyOfRange(d, p + 2, Math.min(d.length, p + 2 + len));
            p += 2 + len;
            if (p >= d.length) {
                return;
            }
            p += 1 + (d[p] & 0xFF);
            if (p >= d.length) {
                return;
            }
            int dest = d[p++] & 0xFF;
            byte[] clear = mk == null ? null : SimCipher.crypt(family, mk, false, false, null, cipher);
            if (clear != null) {
                oldTemps.put(dest, clear);
            }
        }
    }

    /** Pairs src dst: a temporary key becomes the work key in slot dst. */
    private void oldMoveToWork(byte[] d, int p) {
        for (; p + 1 < d.length; p += 2) {
            byte[] k = oldTemps.get(d[p] & 0xFF);
            if (k != null) {
                oldWorks.put(d[p + 1] & 0xFF, k);
            }
        }
    }

    /**
     * DD 21 (work key: type(80 encrypt, 01 left half, 02 right half) slot 01 00 data), DD 41/42
     * (master key: 00 01 slot data, encrypt/decrypt), DD 22/26 (slot data: CBC MAC / X9.19 MAC).
     * Answer: status and the result, all TDES ECB.
     */
    private byte[] oldCrypt(byte[] d) {
        int op = d[0] & 0xFF;
        byte[] key;
        byte[] data;
        boolean encrypt;
        if (op == 0x21) {
            key = oldWorks.get(d[2] & 0xFF);
            if (key != null && (d[1] & 0x03) != 0) {
                key = (d[1] & 0x01) != 0 ? Arrays.copyOf(key, 8) : Arrays.copyOfRange(key, 8, 16);
            }
            encrypt = (d[1] & 0x80) != 0;
            data = Arrays.copyOfRange(d, 5, d.length);
        } else if (op == 0x41 || op == 0x42) {
            key = oldMasters.get(d[3] & 0xFF);
            encrypt = op == 0x41;
            data = Arrays.copyOfRange(d, 4, d.length);
        } else {
            key = oldWorks.get(d[1] & 0xFF);
            data = Arrays.copyOfRange(d, 2, d.length);
            if (key == null) {
                return new byte[]{ST_NO_KEY};
            }
            byte[] mac = op == 0x22 ? SimCipher.cbcMac(SimCipher.FAMILY_DES, key, null, data) : x919(key, data);
            return mac == null ? new byte[]{ST_BAD} : SimCipher.concat(new byte[]{ST_OK}, mac);
        }
        if (key == null) {
            return new byte[]{ST_NO_KEY};
        }
        byte[] out = SimCipher.crypt(SimCipher.FAMILY_DES, key, encrypt, false, null, data);
        return out == null ? new byte[]{ST_BAD} : SimCipher.concat(new byte[]{ST_OK}, out);
    }

    /** The older set's answer: head, status 00 and the result; any other status is refused by 13 2F. */
    private void replyOrRefuse(byte cmd, byte[] head, byte[] answer) {
        if (answer[0] == ST_OK) {
            reply(cmd, SimCipher.concat(head, answer));
        } else {
            sendShort((byte) 0x2F);
        }
    }

    /** DC 01 11 10 25/26 (enc 0/dec 1, slot, 01, 00 or 10, data): SM4 ECB by a master (25) or work (26) key. */
    private byte[] oldSm4(byte[] d) {
        byte[] key = (d[3] == 0x25 ? oldMasters : oldWorks).get(d[5] & 0xFF);
        if (key == null) {
            return new byte[]{ST_NO_KEY};
        }
        byte[] out = SimCipher.crypt(SimCipher.FAMILY_SM4, key, d[4] == 0, false, null, Arrays.copyOfRange(d, 8, d.length));
        return out == null ? new byte[]{ST_BAD} : SimCipher.concat(new byte[]{ST_OK}, out);
    }

    // ---- keys, crypto, DUKPT (0xDD) ----

    private void onKeyCommand(byte[] d) {
        byte sub = d[0];
        switch (sub & 0xFF) {
            case 0x90: {
                int len = d[3] & 0xFF;
                masters.put(d[2] & 0xFF, new Key(d[1], Arrays.copyOfRange(d, 4, 4 + len)));
                reply((byte) 0xDD, new byte[]{ST_OK});
                break;
            }
            case 0x91:
                reply((byte) 0xDD, new byte[]{writeWorkKey(d)});
                break;
            case 0x9F: {
                int idx = ((d[10] & 0xFF) << 24) | ((d[11] & 0xFF) << 16) | ((d[12] & 0xFF) << 8) | (d[13] & 0xFF);
                boolean exists = (d[9] == 0 ? masters : works).containsKey(idx);
                reply((byte) 0xDD, new byte[]{exists ? ST_OK : ST_NO_KEY});
                break;
            }
            case 0x92:
            case 0x94:
                reply((byte) 0xDD, crypt(d, true));
                break;
            case 0x93:
            case 0x95:
                reply((byte) 0xDD, crypt(d, false));
                break;
            case 0xA5:
                startOnlinePin(d);
                break;
            case 0xA7:
                reply((byte) 0xDD, new byte[]{dukptInject(d)});
                break;
            case 0xA8: {
                DukptStore.Reg s = dukpts.get(d[3] * 10 + d[4]);
                if (s == null || d[2] != 0) {
                    reply((byte) 0xDD, new byte[]{ST_NO_KEY});
                } else {
                    byte[] ksn = s.ksn();
                    reply((byte) 0xDD, SimCipher.concat(new byte[]{ST_OK, (byte) ksn.length}, ksn));
                }
                break;
            }
            case 0xA9: {
                DukptStore.Reg s = dukpts.get(d[3] * 10 + d[4]);
                if (s != null && d[2] == 0) {
                    DukptStore.add(s, 1);
                }
                reply((byte) 0xDD, new byte[]{s == null || d[2] != 0 ? ST_NO_KEY : ST_OK});
                break;
            }
            case 0xAA:
            case 0xAD:
                startDukptPin(d);
                break;
            case 0xAC:
                reply((byte) 0xDD, dukptEncrypt(d));
                break;
            case 0x21:
            case 0x22:
            case 0x26:
            case 0x41:
            case 0x42:
                replyOrRefuse((byte) 0xDD, new byte[0], oldCrypt(d));
                break;
            default:
                reply((byte) 0xDD, new byte[]{ST_BAD});
                break;
        }
    }

    /** 91 alg mk slot mode len 00 ivLen iv key: the work key deciphered under the master key. */
    private byte writeWorkKey(byte[] d) {
        Key mk = masters.get(d[2] & 0xFF);
        if (mk == null) {
            return ST_NO_KEY;
        }
        int len = d[5] & 0xFF;
        int ivLen = d[7] & 0xFF;
        byte[] iv = Arrays.copyOfRange(d, 8, 8 + ivLen);
        byte[] cipher = Arrays.copyOfRange(d, 8 + ivLen, 8 + ivLen + len);
        byte[] clear = SimCipher.crypt(mk.family(), mk.value, false, d[4] == 1, iv, cipher);
        if (clear == null) {
            return ST_BAD;
        }
        works.put(d[3] & 0xFF, new Key(d[1], clear));
        return ST_OK;
    }

    /**
     * Encrypt (92/94: flag idx mode len2 ivLen iv data) or decrypt (93/95: flag idx dstIdx mode
     * ...; a non-zero dstIdx keeps the result as that master key) by a master (flag 0) or work
     * (flag 1) key. Answer: status and the result.
     */
    private byte[] crypt(byte[] d, boolean encrypt) {
        int p = 1;
        boolean work = d[p++] == 1;
        Key key = (work ? works : masters).get(d[p++] & 0xFF);
        int dst = encrypt ? 0 : d[p++] & 0xFF;
        boolean cbc = d[p++] == 1;
        int len = ((d[p] & 0xFF) << 8) | (d[p + 1] & 0xFF);
        p += 2;
        int ivLen = d[p++] & 0xFF;
        byte[] iv = Arrays.copyOfRange(d, p, p + ivLen);
        p += ivLen;
        byte[] data = Arrays.copyOfRange(d, p, p + len);
        if (key == null) {
            return new byte[]{ST_NO_KEY};
        }
        byte[] out = SimCipher.crypt(key.family(), key.value, encrypt, cbc, iv, data);
        if (out == null) {
            return new byte[]{ST_BAD};
        }
        if (dst != 0) {
            int fam = key.family();
            int alg = fam == SimCipher.FAMILY_DES ? (out.length == 8 ? 0 : out.length == 16 ? 1 : 2)
                    : fam == SimCipher.FAMILY_SM4 ? 3 : (out.length == 16 ? 4 : 5);
            masters.put(dst, new Key(alg, out));
        }
        return SimCipher.concat(new byte[]{ST_OK}, out);
    }

    /** A7 00 alg genType kType(1 IPEK, 2 BDK) bank idx kLen key ksnLen ksn; TDES only. */
    private byte dukptInject(byte[] d) {
        if (d[2] != 0) {
            return ST_BAD;
        }
        int kLen = d[7] & 0xFF;
        byte[] key = Arrays.copyOfRange(d, 8, 8 + kLen);
        int ksnLen = d[8 + kLen] & 0xFF;
        byte[] ksn = Arrays.copyOfRange(d, 9 + kLen, 9 + kLen + ksnLen);
        if (key.length != 16 || ksn.length != 10) {
            return ST_BAD;
        }
        byte[] ipek = d[4] == 1 ? key : DukptStore.tdesIpek(key, ksn);
        dukpts.put(d[5] * 10 + d[6], new DukptStore.Reg(false, 0, ipek, ksn));
        return ST_OK;
    }

    /** AC 00 alg bank idx mode alg2 ivLen iv len2 data: data key of the current KSN. */
    private byte[] dukptEncrypt(byte[] d) {
        DukptStore.Reg s = dukpts.get(d[3] * 10 + d[4]);
        if (s == null || d[2] != 0) {
            return new byte[]{ST_NO_KEY};
        }
        boolean cbc = d[5] == 1;
        int ivLen = d[7] & 0xFF;
        byte[] iv = Arrays.copyOfRange(d, 8, 8 + ivLen);
        int p = 8 + ivLen;
        int len = ((d[p] & 0xFF) << 8) | (d[p + 1] & 0xFF);
        byte[] data = Arrays.copyOfRange(d, p + 2, p + 2 + len);
        byte[] key = DukptStore.tdesKey(s, DukptStore.TDES_DATA_REQUEST);
        byte[] out = SimCipher.crypt(SimCipher.FAMILY_DES, key, true, cbc, iv, data);
        if (out == null) {
            return new byte[]{ST_BAD};
        }
        return SimCipher.concat(new byte[]{ST_OK, (byte) (out.length >> 8), (byte) out.length}, out);
    }

    // ---- display, input, LEDs (0xDB) ----

    private void onDisplayCommand(byte[] d) {
        byte sub = d[0];
        if (SimExtPadReader.isReaderCommand(sub)) {
            reader.onCommand(d, this::reply);
            return;
        }
        switch (sub & 0xFF) {
            case 0x04: {
                byte[] sn = Arrays.copyOf(serialNumber.getBytes(StandardCharsets.US_ASCII), 11);
                reply((byte) 0xDB, SimCipher.concat(new byte[]{0x04, ST_OK}, sn));
                break;
            }
            case 0xA0:
                lcdLines.put((d[1] & 0xFF) + 1, cString(d, 5));
                replyStatus(sub, ST_OK);
                break;
            case 0xA1:
                lcdImage = cString(d, 17);
                replyStatus(sub, ST_OK);
                break;
            case 0xB6:
                lcdQrCode = cString(d, 17);
                replyStatus(sub, ST_OK);
                break;
            case 0xB7: {
                String name = cString(d, 17);
                boolean have = dotImages.containsKey(name);
                if (have) {
                    shownDotImage = name;
                }
                replyStatus(sub, have ? ST_OK : ST_NO_KEY);
                break;
            }
            case 0xB5:
                loadDotImage(d);
                break;
            case 0xB0:
                lcdLines.clear();
                lcdImage = null;
                lcdQrCode = null;
                shownDotImage = null;
                replyStatus(sub, ST_OK);
                break;
            case 0x69:
                for (int i = 0; i < 4; i++) {
                    leds[i] = d[1 + i] == 1;
                }
                replyStatus(sub, ST_OK);
                break;
            case 0xB1:
                androidMode = d[1] == 0x03;
                replyStatus(sub, ST_OK);
                break;
            case 0xB2:
                promptMax = d[2] & 0xFF;
                startPrompt(Prompt.AMOUNT, (byte) 0xDB, sub);
                break;
            case 0xB8:
                promptMax = 32;
                startPrompt(Prompt.TEXT, (byte) 0xDB, sub);
                break;
            case 0xB3:
                promptAllowed = Arrays.copyOfRange(d, 2, 2 + (d[1] & 0xFF));
                startPrompt(Prompt.KEY_ECHO, (byte) 0xDB, sub);
                break;
            default:
                replyStatus(sub, ST_BAD);
                break;
        }
    }

    private void replyStatus(byte sub, byte status) {
        reply((byte) 0xDB, new byte[]{sub, status});
    }

    /** B5 mode x y w h pkts pktNo [name20] chunk: a dot-matrix image in packets. */
    private void loadDotImage(byte[] d) {
        int pkts = d[18] & 0xFF;
        int pktNo = d[19] & 0xFF;
        int p = 20;
        if (pktNo == 1) {
            dotLoadingName = cString(Arrays.copyOfRange(d, 20, 40), 0);
            dotLoading = new ByteArrayOutputStream();
            p = 40;
        }
        if (dotLoading == null) {
            replyStatus((byte) 0xB5, ST_BAD);
            return;
        }
        dotLoading.write(d, p, d.length - p);
        if (pktNo == pkts) {
            dotImages.put(dotLoadingName, dotLoading.toByteArray());
            dotLoading = null;
        }
        replyStatus((byte) 0xB5, ST_OK);
    }

    // ---- beeper, versions, MAC, TR-31 (0xDC: 01 1x 10 fn ...) ----

    private void onSystemCommand(byte[] d) {
        byte[] head = Arrays.copyOf(d, 4);
        switch (d[3] & 0xFF) {
            case 0x12:
                beeps.add(d[6] & 0xFF);
                reply((byte) 0xDC, SimCipher.concat(head, new byte[]{ST_OK}));
                break;
            case 0x13:
                volume = d[4];
                reply((byte) 0xDC, SimCipher.concat(head, new byte[]{ST_OK}));
                break;
            case 0x18:
                reply((byte) 0xDC, SimCipher.concat(head, versions()));
                break;
            case 0x32:
                reply((byte) 0xDC, SimCipher.concat(head, mac(d)));
                break;
            case 0x31:
                reply((byte) 0xDC, SimCipher.concat(head, dukptMac(d)));
                break;
            case 0x33:
                reply((byte) 0xDC, SimCipher.concat(head, security(d)));
                break;
            case 0x20:
                oldDecryptToTemp(d, 4, SimCipher.FAMILY_SM4);
                break;
            case 0x21:
                oldMoveToWork(d, 4);
                break;
            case 0x25:
            case 0x26:
                replyOrRefuse((byte) 0xDC, head, oldSm4(d));
                break;
            default:
                reply((byte) 0xDC, SimCipher.concat(head, new byte[]{ST_BAD}));
                break;
        }
    }

    private static byte[] versions() {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        String[][] tlv = {{"0", "BOOT-1.0.0"}, {"1", "CORE-2.1.0"}, {"3", "APP-3.2.1"}, {"6", "HW-V1"}};
        for (String[] t : tlv) {
            byte[] v = t[1].getBytes(StandardCharsets.US_ASCII);
            o.write(Integer.parseInt(t[0]));
            o.write(v.length);
            o.write(v, 0, v.length);
        }
        return o.toByteArray();
    }

    /** 01 11 10 32 slot alg(1 X9.19, 0 CBC) 00 len2 00 data: status and the MAC. */
    private byte[] mac(byte[] d) {
        Key key = works.get(d[4] & 0xFF);
        int len = ((d[7] & 0xFF) << 8) | (d[8] & 0xFF);
        byte[] data = Arrays.copyOfRange(d, 10, 10 + len);
        if (key == null) {
            return new byte[]{ST_NO_KEY};
        }
        byte[] mac = d[5] == 1 ? x919(key.value, data) : SimCipher.cbcMac(key.family(), key.value, null, data);
        return mac == null ? new byte[]{ST_BAD} : SimCipher.concat(new byte[]{ST_OK}, mac);
    }

    /** 01 11 10 31 00 alg keyType bank idx mode(3 ECB, 4 CBC, 5 X9.19) alg2 len2 data. */
    private byte[] dukptMac(byte[] d) {
        DukptStore.Reg s = dukpts.get(d[7] * 10 + d[8]);
        if (s == null || d[5] != 0) {
            return new byte[]{ST_NO_KEY};
        }
        int len = ((d[11] & 0xFF) << 8) | (d[12] & 0xFF);
        byte[] data = Arrays.copyOfRange(d, 13, 13 + len);
        byte[] key = DukptStore.tdesKey(s, DukptStore.TDES_MAC_REQUEST);
        byte[] mac;
        switch (d[9]) {
            case 3:
                mac = SimCipher.crypt(SimCipher.FAMILY_DES, key, true, false, null, xorBlocks(data, 8));
                break;
            case 4:
                mac = SimCipher.cbcMac(SimCipher.FAMILY_DES, key, null, data);
                break;
            default:
                mac = x919(key, data);
                break;
        }
        if (mac == null) {
            return new byte[]{ST_BAD};
        }
        return SimCipher.concat(new byte[]{ST_OK, (byte) mac.length}, mac);
    }

    /** ANSI X9.19 with the key's left and right halves (a double-length key at least). */
    private static byte[] x919(byte[] key, byte[] data) {
        return key.length < 16 ? null : SimCipher.x919(Arrays.copyOf(key, 16), null, data);
    }

    private static byte[] xorBlocks(byte[] data, int bs) {
        byte[] r = new byte[bs];
        for (int i = 0; i < data.length; i++) {
            r[i % bs] ^= data[i];
        }
        return r;
    }

    /**
     * 01 11 10 33 00000024 sub(4) len(4) payload; answer rc(4) len(4) TLVs (tag, 2-byte length).
     * 1 KBPK, 2 TR-31 key block, 3 block usage query, 4 probe.
     */
    private byte[] security(byte[] d) {
        int sub = d[11];
        byte[] payload = Arrays.copyOfRange(d, 16, d.length);
        byte[] tlvs;
        switch (sub) {
            case 4:
                tlvs = new byte[0];
                break;
            case 1: {
                Map<Integer, byte[]> t = tlvs(payload, 12);
                byte[] key = t.get(0x04);
                int alg = payload[3] == 3 ? (key.length == 16 ? 4 : 5) : (key.length == 8 ? 0 : key.length == 16 ? 1 : 2);
                Key k = new Key(alg, key);
                kbpks.put(payload[11] & 0xFF, k);
                tlvs = tlv(0x05, kcv(k));
                break;
            }
            case 3: {
                String usage = Tr31.usage(tlvs(payload, 0).get(0x20));
                if (usage == null) {
                    return status(-1, new byte[0]);
                }
                tlvs = tlv(0x21, new byte[]{usageCode(usage)});
                break;
            }
            case 2:
                tlvs = injectTr31(tlvs(payload, 0));
                if (tlvs == null) {
                    return status(-1, new byte[0]);
                }
                break;
            default:
                return status(-1, new byte[0]);
        }
        return status(0, tlvs);
    }

    private static byte[] status(int rc, byte[] tlvs) {
        byte[] h = {(byte) (rc >> 24), (byte) (rc >> 16), (byte) (rc >> 8), (byte) rc,
                (byte) (tlvs.length >> 24), (byte) (tlvs.length >> 16), (byte) (tlvs.length >> 8), (byte) tlvs.length};
        return SimCipher.concat(h, tlvs);
    }

    /** TR-31 usages as the pad reports them: 00 TMK, 01 IPEK, 0F BDK, 03 TDK, 0E TPK, 05-0D MAC. */
    private static byte usageCode(String usage) {
        if (usage.startsWith("M") && Character.isDigit(usage.charAt(1))) {
            return (byte) (0x05 + Math.min(8, usage.charAt(1) - '0'));
        }
        switch (usage) {
            case "B1":
                return 0x01;
            case "B0":
                return 0x0F;
            case "D0":
                return 0x03;
            case "P0":
                return 0x0E;
            default:
                return 0x00;
        }
    }

    /** Tags 10 KBPK index, 11 group, 12 index, 13 block, 15 KSN, 16 KBPK kind (0 TMK, 1 KBPK). */
    private byte[] injectTr31(Map<Integer, byte[]> t) {
        int kbpkIdx = t.get(0x10)[0] & 0xFF;
        int kind = t.get(0x16)[0];
        Key kbpk = (kind == 0 ? masters : kbpks).get(kbpkIdx);
        byte[] block = t.get(0x13);
        if (kbpk == null || block == null) {
            return null;
        }
        Tr31.Block opened = block.length > 0 && (block[0] == 'B' || block[0] == 'D') ? Tr31.unwrap(kbpk.value, block) : null;
        if (opened == null) {
            return null;
        }
        int group = t.get(0x11)[0];
        int idx = t.get(0x12)[0] & 0xFF;
        byte code = usageCode(opened.usage);
        int fam = kbpk.family();
        int alg = fam == SimCipher.FAMILY_AES ? (opened.key.length == 16 ? 4 : 5)
                : (opened.key.length == 8 ? 0 : opened.key.length == 16 ? 1 : 2);
        Key k = new Key(alg, opened.key);
        if (code == 0x01 || code == 0x0F) {
            byte[] ksn = t.get(0x15);
            if (ksn == null || ksn.length != 10) {
                return null;
            }
            dukpts.put(group * 10 + idx, new DukptStore.Reg(false, 0, code == 0x01 ? opened.key : DukptStore.tdesIpek(opened.key, ksn), ksn));
        } else if (code == 0x00) {
            masters.put(idx, k);
        } else {
            works.put(idx, k);
        }
        return tlv(0x14, kcv(k));
    }

    private static byte[] kcv(Key k) {
        byte[] z = SimCipher.checkValue(k.family(), k.value);
        return Arrays.copyOf(z, 3);
    }

    private static byte[] tlv(int tag, byte[] v) {
        return SimCipher.concat(new byte[]{(byte) tag, (byte) (v.length >> 8), (byte) v.length}, v);
    }

    private static Map<Integer, byte[]> tlvs(byte[] b, int off) {
        Map<Integer, byte[]> m = new HashMap<>();
        while (off + 3 <= b.length) {
            int len = ((b[off + 1] & 0xFF) << 8) | (b[off + 2] & 0xFF);
            m.put(b[off] & 0xFF, Arrays.copyOfRange(b, off + 3, Math.min(b.length, off + 3 + len)));
            off += 3 + len;
        }
        return m;
    }

    // ---- prompts: PIN, amount, text, key echo, signature ----

    /** A5 alg pinFmt slot min max tmo 01 01 panLen pan. */
    private void startOnlinePin(byte[] d) {
        promptDukpt = -1;
        promptKey = works.get(d[3] & 0xFF);
        promptFormat = d[2];
        promptMin = d[4];
        promptMax = d[5];
        promptPan = new String(d, 10, d[9] & 0xFF, StandardCharsets.US_ASCII);
        if (promptKey == null) {
            reply((byte) 0xDD, new byte[]{ST_NO_KEY});
            return;
        }
        startPrompt(Prompt.PIN, (byte) 0xDD, d[0]);
    }

    /** AA/AD 00 alg genType pinFmt 01 bank idx 00 panLen pan min max tmo [align line hintLen hint]. */
    private void startDukptPin(byte[] d) {
        promptKey = null;
        promptDukpt = d[6] * 10 + d[7];
        promptFormat = d[4];
        int panLen = d[9] & 0xFF;
        promptPan = new String(d, 10, panLen, StandardCharsets.US_ASCII);
        promptMin = d[10 + panLen];
        promptMax = d[11 + panLen];
        if (d[0] == (byte) 0xAD) {
            int line = d[14 + panLen] + 1;
            int hintLen = d[15 + panLen] & 0xFF;
            lcdLines.put(line, new String(d, 16 + panLen, hintLen, StandardCharsets.UTF_8));
        }
        if (!dukpts.containsKey(promptDukpt) || d[2] != 0) {
            reply((byte) 0xDD, new byte[]{ST_NO_KEY});
            return;
        }
        startPrompt(Prompt.DUKPT_PIN, (byte) 0xDD, d[0]);
    }

    /** E9 slot mode(00 DES: PAN field 8 bytes; 04 SM4: PAN field 16 bytes ...): online PIN, 4 to 12 digits. */
    private void startOldOnlinePin(byte[] d) {
        byte[] key = oldWorks.get(d[0] & 0xFF);
        boolean sm4 = d[1] == 0x04;
        promptPanField = Arrays.copyOfRange(d, 2, sm4 ? 18 : 10);
        promptKey = key == null ? null : new Key(sm4 ? 3 : 1, key);
        promptMin = 4;
        promptMax = 12;
        startPrompt(Prompt.OLD_PIN, (byte) 0xE9, (byte) 0);
    }

    /** After 8B (8 random bytes): E9 max flag(55: may be bypassed, 58: not). */
    private void startOfflinePin(byte[] d) {
        promptMax = d[0];
        promptMin = d[1] == 0x55 ? 0 : 1;
        startPrompt(Prompt.OFFLINE_PIN, (byte) 0xE9, (byte) 0);
    }

    private void startPrompt(Prompt p, byte cmd, byte sub) {
        prompt = p;
        promptCmd = cmd;
        promptSub = sub;
        entry.setLength(0);
        runPrompt();
    }

    private void onSignFrame(byte cmd, byte[] data) {
        switch (cmd & 0xFF) {
            case 0xD0:
                replySign((byte) 0xE0, new byte[]{ST_OK});
                break;
            case 0xA2:
                lcdLines.put(1, new String(data, StandardCharsets.US_ASCII));
                startPrompt(Prompt.SIGNATURE, (byte) 0xB2, (byte) 0);
                break;
            case 0xA3:
                prompt = Prompt.NONE;
                replySign((byte) 0xB3, new byte[]{ST_OK});
                break;
            default:
                break;
        }
    }

    /** Feeds waiting keys (and strokes) to the running prompt. */
    private void runPrompt() {
        if (prompt == Prompt.SIGNATURE) {
            if (!signatures.isEmpty()) {
                byte[] img = signatures.remove(0);
                prompt = Prompt.NONE;
                replySign((byte) 0xB2, SimCipher.concat(new byte[]{ST_OK, (byte) (img.length >> 8), (byte) img.length}, img));
            }
            return;
        }
        while (prompt != Prompt.NONE && keyQueue.length() > 0) {
            char c = keyQueue.charAt(0);
            keyQueue.deleteCharAt(0);
            if (prompt == Prompt.KEY_ECHO) {
                byte code = keyCode(c);
                for (byte a : promptAllowed) {
                    if (a == code) {
                        prompt = Prompt.NONE;
                        reply(promptCmd, new byte[]{code});
                        break;
                    }
                }
            } else if (c >= '0' && c <= '9') {
                if (entry.length() < promptMax) {
                    entry.append(c);
                }
            } else if (c == SimPinEntry.KEY_CLEAR) {
                if (entry.length() > 0) {
                    entry.setLength(entry.length() - 1);
                }
            } else if (c == SimPinEntry.KEY_CANCEL) {
                prompt = Prompt.NONE;
                sendShort((byte) 0x8C);
            } else if (c == SimPinEntry.KEY_ENTER) {
                finishEntry();
            }
        }
    }

    private static byte keyCode(char c) {
        switch (c) {
            case SimPinEntry.KEY_ENTER:
                return 0x0D;
            case SimPinEntry.KEY_CLEAR:
                return 0x08;
            case SimPinEntry.KEY_CANCEL:
                return 0x1B;
            default:
                return (byte) c;
        }
    }

    /** Enter pressed: answer the prompt, unless the entry is still too short. */
    private void finishEntry() {
        String e = entry.toString();
        boolean bypass = e.isEmpty();
        switch (prompt) {
            case PIN:
            case DUKPT_PIN: {
                if (!bypass && e.length() < promptMin) {
                    return;
                }
                prompt = Prompt.NONE;
                if (bypass) {
                    reply(promptCmd, new byte[]{ST_OK});
                    return;
                }
                byte[] block;
                if (promptKey != null && promptDukpt < 0) {
                    block = SimPinBlock.encipher(promptKey.family(), promptKey.value, promptFormat, e, promptPan);
                } else {
                    DukptStore.Reg s = dukpts.get(promptDukpt);
                    block = SimPinBlock.encipher(SimCipher.FAMILY_DES, DukptStore.tdesKey(s, DukptStore.TDES_PIN),
                            promptFormat, e, promptPan);
                }
                reply(promptCmd, block == null ? new byte[]{ST_BAD}
                        : SimCipher.concat(new byte[]{ST_OK, (byte) block.length}, block));
                break;
            }
            case OLD_PIN: {
                if (!bypass && e.length() < promptMin) {
                    return;
                }
                prompt = Prompt.NONE;
                byte[] block = bypass || promptKey == null ? null
                        : SimPinBlock.encipherWithPanField(promptKey.family(), promptKey.value, e, promptPanField, 0, null);
                reply(promptCmd, block == null ? new byte[]{0x00} : SimCipher.concat(new byte[]{0x01}, block));
                break;
            }
            case OFFLINE_PIN: {
                if (bypass ? promptMin != 0 : e.length() < 4) {
                    return;
                }
                prompt = Prompt.NONE;
                if (bypass) {
                    reply(promptCmd, new byte[]{0x00});
                    return;
                }
                StringBuilder hex = new StringBuilder(e);
                while (hex.length() < 14) {
                    hex.append('F');
                }
                byte[] clear = SimCipher.concat(new byte[]{(byte) e.length()}, SimCipher.hex(hex.toString()));
                byte[] cipher = SimCipher.crypt(SimCipher.FAMILY_DES, offlineRandom, true, false, null, clear);
                reply(promptCmd, SimCipher.concat(new byte[]{0x01}, cipher));
                break;
            }
            case AMOUNT: {
                prompt = Prompt.NONE;
                StringBuilder amt = new StringBuilder(e);
                while (amt.length() < 12) {
                    amt.insert(0, '0');
                }
                reply(promptCmd, SimCipher.concat(new byte[]{promptSub, ST_OK}, SimCipher.hex(amt.toString())));
                break;
            }
            case TEXT:
                prompt = Prompt.NONE;
                reply(promptCmd, SimCipher.concat(new byte[]{promptSub}, e.getBytes(StandardCharsets.US_ASCII)));
                break;
            default:
                break;
        }
    }

    private static String cString(byte[] d, int from) {
        int end = from;
        while (end < d.length && d[end] != 0) {
            end++;
        }
        return new String(d, from, end - from, StandardCharsets.UTF_8);
    }
}
