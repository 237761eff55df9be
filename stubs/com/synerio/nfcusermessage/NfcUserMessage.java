/*
 * Stand-in for the NDEF message library (another maker's library, not served here): builds the
 * NDEF records with android.nfc.NdefRecord and the message bytes with android.nfc.NdefMessage,
 * then lays them out for the tag type: 2 (Type 2 tag) gives the tag's memory from block 0 (blocks
 * 0-2 for UID and lock bytes, block 3 the capability container E1 10 size 00, then the NDEF TLV
 * 03 len message and the terminator FE); 4 (Type 4 tag) gives the NDEF file (two-byte length,
 * then the message). Any other type gives null.
 */
package com.synerio.nfcusermessage;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class NfcUserMessage {

    /** The amount as a text record, the activity (external record, its data as payload) and the AAR. */
    public byte[] getAppWithAmtData(int tagType, String amt, String languageCodeAmt, String activityFullName, String activityData, String packageName) {
        List<NdefRecord> records = new ArrayList<>();
        records.add(text(0, languageCodeAmt == null ? "" : languageCodeAmt, amt));
        records.add(new NdefRecord(NdefRecord.TNF_EXTERNAL_TYPE, activityFullName.getBytes(StandardCharsets.US_ASCII), new byte[0],
                activityData == null ? new byte[0] : activityData.getBytes(StandardCharsets.UTF_8)));
        records.add(NdefRecord.createApplicationRecord(packageName));
        return layout(tagType, records);
    }

    /** encode 0 UTF-8, 1 UTF-16. */
    public byte[] getNfcTextData(int tagType, int encode, String languageCode, String text) {
        List<NdefRecord> records = new ArrayList<>();
        records.add(text(encode, languageCode, text));
        return layout(tagType, records);
    }

    /** protocol is the URI identifier code that prefixes uri (e.g. 4 "https://"). */
    public byte[] getNfcUriData(int tagType, int protocol, String uri) {
        List<NdefRecord> records = new ArrayList<>();
        records.add(uri(protocol, uri));
        return layout(tagType, records);
    }

    public byte[] getNfcUserMessage(int tagType, NfcUserMessageRecord record) {
        List<NdefRecord> records = new ArrayList<>();
        if (record.textArray != null) {
            for (TextNdefRtd t : record.textArray) {
                records.add(text(t.encode, t.languageCode, t.text));
            }
        }
        if (record.uriArray != null) {
            for (UriNdefRtd u : record.uriArray) {
                records.add(uri(u.uiProtocol, u.uri));
            }
        }
        if (record.AarArray != null) {
            for (AarNdefRtd a : record.AarArray) {
                records.add(NdefRecord.createApplicationRecord(a.packageName));
            }
        }
        if (record.customArray != null) {
            for (CustomNdefRecord c : record.customArray) {
                records.add(new NdefRecord(c.tnf, c.type, c.id, c.payLoad));
            }
        }
        return records.isEmpty() ? null : layout(tagType, records);
    }

    private static NdefRecord text(int encode, String lang, String text) {
        byte[] l = lang.getBytes(StandardCharsets.US_ASCII);
        byte[] t = text.getBytes(encode == 1 ? StandardCharsets.UTF_16BE : StandardCharsets.UTF_8);
        byte[] payload = new byte[1 + l.length + t.length];
        payload[0] = (byte) ((encode == 1 ? 0x80 : 0) | l.length);
        System.arraycopy(l, 0, payload, 1, l.length);
        System.arraycopy(t, 0, payload, 1 + l.length, t.length);
        return new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, new byte[0], payload);
    }

    private static NdefRecord uri(int protocol, String uri) {
        byte[] u = uri.getBytes(StandardCharsets.UTF_8);
        byte[] payload = new byte[1 + u.length];
        payload[0] = (byte) protocol;
        System.arraycopy(u, 0, payload, 1, u.length);
        return new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_URI, new byte[0], payload);
    }

    private static byte[] layout(int tagType, List<NdefRecord> records) {
        byte[] msg = new NdefMessage(records.toArray(new NdefRecord[0])).toByteArray();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (tagType == 4) {
            out.write(msg.length >> 8);
            out.write(msg.length);
            out.write(msg, 0, msg.length);
            return out.toByteArray();
        }
        if (tagType != 2) {
            return null;
        }
        ByteArrayOutputStream tlv = new ByteArrayOutputStream();
        tlv.write(0x03);
        if (msg.length < 0xFF) {
            tlv.write(msg.length);
        } else {
            tlv.write(0xFF);
            tlv.write(msg.length >> 8);
            tlv.write(msg.length);
        }
        tlv.write(msg, 0, msg.length);
        tlv.write(0xFE);
        while (tlv.size() % 4 != 0) {
            tlv.write(0);
        }
        out.write(new byte[12], 0, 12);
        out.write(0xE1);
        out.write(0x10);
        out.write(Math.min(0xFF, (tlv.size() + 7) / 8));
        out.write(0x00);
        byte[] t = tlv.toByteArray();
        out.write(t, 0, t.length);
        return out.toByteArray();
    }
}
