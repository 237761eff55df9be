package com.dorvovan.common;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * BER-TLV as the EMV kernel uses it: tags of one or more bytes, lengths in the short form (one
 * byte up to 127) or the long form (81 xx, 82 xx xx).
 */
public class TlvUtils {

    private TlvUtils() {
    }

    /**
     * Encodes one TLV.
     *
     * @param tag   the tag in hex, e.g. "9f06"
     * @param value the value; null counts as empty
     * @return tag, length and value bytes
     */
    public static byte[] getTLVData(String tag, byte[] value) {
        byte[] tagBytes = ByteUtils.hexString2ByteArray(tag);
        int len = value == null ? 0 : value.length;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tagBytes, 0, tagBytes.length);
        if (len < 0x80) {
            out.write(len);
        } else if (len <= 0xFF) {
            out.write(0x81);
            out.write(len);
        } else {
            out.write(0x82);
            out.write(len >> 8);
            out.write(len);
        }
        if (value != null) {
            out.write(value, 0, value.length);
        }
        return out.toByteArray();
    }

    /**
     * Reads a run of TLVs (hex) and returns the values (hex) of every TLV whose tag is tag,
     * compared ignoring case, in the order they stand.
     *
     * @return the values found; an empty list, never null, when none is found or the data is
     * malformed from that point on
     */
    public static List<String> decodingTLV(String tlvHex, String tag) {
        List<String> values = new ArrayList<>();
        if (tlvHex == null || tag == null) {
            return values;
        }
        byte[] data;
        try {
            data = ByteUtils.hexString2ByteArray(tlvHex);
        } catch (IllegalArgumentException e) {
            LogUtils.error("decodingTLV not hex: {}", tlvHex);
            return values;
        }
        int pos = 0;
        while (pos < data.length) {
            // tag: the low five bits all set means more tag bytes follow, each with bit 8 set
            // except the last
            int tagStart = pos;
            if ((data[pos++] & 0x1F) == 0x1F) {
                while (pos < data.length && (data[pos] & 0x80) != 0) {
                    pos++;
                }
                pos++;
            }
            if (pos >= data.length) {
                break;
            }
            String foundTag = ByteUtils.byteArray2HexString(Arrays.copyOfRange(data, tagStart, pos));
            int len = data[pos++] & 0xFF;
            if (len > 0x80) {
                int n = len & 0x7F;
                if (n > 3 || pos + n > data.length) {
                    break;
                }
                len = 0;
                for (int i = 0; i < n; i++) {
                    len = (len << 8) | (data[pos++] & 0xFF);
                }
            } else if (len == 0x80) {
                break;
            }
            if (pos + len > data.length) {
                break;
            }
            if (foundTag.equalsIgnoreCase(tag)) {
                values.add(ByteUtils.byteArray2HexString(Arrays.copyOfRange(data, pos, pos + len)));
            }
            pos += len;
        }
        return values;
    }
}
