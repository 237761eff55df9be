/*
 * Exposes pinpad commands as static methods that each call one native entry point with its own
 * command selector (0, 3, 4, 5, 6, 7 or 8), an input length and buffer, and an optional output
 * buffer. Methods expecting output allocate a fresh 4096-byte buffer and a one-element int array
 * that the native call fills with the used length, then return only that many bytes. A nonzero
 * native result is logged and becomes null, or is passed back unchanged by the two methods
 * returning int.
 */
package com.dorvovan.libtr34;

import android.util.Log;

import java.util.Arrays;

public class Tr34Process {
    private static final String TAG = "tr34Process";
    /**
     * Capacity of every output buffer allocated here; the same value is passed to the native call
     * as the buffer size limit.
     */
    private static final int TR34_MAX_OUT_DATA = 4096;


    /**
     * Logs the first iLen bytes of sData as hex, high nibble first; masking each shifted nibble
     * with 0x0F keeps negative bytes correct, so byte -1 gives FF. For iLen 2 and bytes 0x0A, 0xFF
     * the line reads prefix[2] - 0AFF. iLen must not exceed sData.length.
     */
    public static void tr34HexPrint(String tag, String prefix, int iLen, byte[] sData) {
        StringBuilder dataBuilder = new StringBuilder();
        for (int i = 0; i < iLen; i++) {
            dataBuilder.append(Character.forDigit((sData[i] >> 4) & 0x0F, 16));
            dataBuilder.append(Character.forDigit(sData[i] & 0x0F, 16));
        }
        String data = dataBuilder.toString();
        Log.i(tag, prefix + "[" + iLen + "] - " + data.toUpperCase());
    }

    public static String tr34GetVerion() {
        // Out parameter: the native call writes the number of valid bytes in outData into index 0.
        int[] lenOfOutData = new int[1];
        byte[] outData = new byte[TR34_MAX_OUT_DATA];
        int ret = Tr34JniNative.ddi_security_pinpad_tr34_cmd_deal(0,
                0,
                0,
                null,
                lenOfOutData,
                outData,
                outData.length);
        if (ret != 0) {
            Log.e(TAG, "tr34 Get Verion Error, ret: " + ret);
            return null;
        } else {
            // The reply bytes, trimmed to the reported length, are decoded with the platform
            // default charset.
            String version = new String(Arrays.copyOfRange(outData, 0, lenOfOutData[0]));
            Log.i(TAG, "Get Verion Success, Version: " + version);
            return version;
        }
    }

    public static byte[] tr34BindRequest() {
        int[] lenOfOutData = new int[1];
        byte[] outData = new byte[TR34_MAX_OUT_DATA];

        // Command 3 takes no input; on success the copy is trimmed to the reported length, so
        // callers never see the unused tail of the buffer.
        int ret = Tr34JniNative.ddi_security_pinpad_tr34_cmd_deal(0,
                3,
                0,
                null,
                lenOfOutData,
                outData,
                TR34_MAX_OUT_DATA);
        if (ret != 0) {
            Log.e(TAG, "tr34 Bind Request Error, ret: " + ret);
            return null;
        } else {
            tr34HexPrint(TAG, "Bind Request Data", lenOfOutData[0], outData);
            return Arrays.copyOfRange(outData, 0, lenOfOutData[0]);
        }
    }

    public static int tr34BindResponse(byte[] cert) {
        // Command 4 sends the bytes as input with no output buffer and returns 0 or the native
        // error code; a null cert throws NullPointerException when its length is read.
        int ret = Tr34JniNative.ddi_security_pinpad_tr34_cmd_deal(0,
                4,
                cert.length,
                cert,
                null,
                null,
                0);
        if (ret != 0) {
            Log.e(TAG, "tr34 Bind Response Error, ret: " + ret);
            return ret;
        } else {
            return 0;
        }
    }

    public static byte[] tr34UbindRequest(int randomLen) {
        int[] lenOfOutData = new int[1];
        byte[] outData = new byte[TR34_MAX_OUT_DATA];
        byte[] lenData = new byte[1];

        // Only 0 to 127 fits a signed byte without turning negative; 32 is sent as the single byte
        // 0x20, while 200 returns null before any native call.
        if ((randomLen < 0)
                || (randomLen > 127)) {
            Log.e(TAG, "tr34 Ubind Request Random Length Error, randomLen: " + randomLen);
            return null;
        }
        lenData[0] = (byte) randomLen;
        Log.i(TAG, "tr34 Ubind Request Random Length, randomLen: " + lenData[0]);
        int ret = Tr34JniNative.ddi_security_pinpad_tr34_cmd_deal(0,
                5,
                lenData.length,
                lenData,
                lenOfOutData,
                outData,
                TR34_MAX_OUT_DATA);
        if (ret != 0) {
            Log.e(TAG, "tr34 Ubind Request Error, ret: " + ret);
            return null;
        } else {
            tr34HexPrint(TAG, "Ubind Request Data", lenOfOutData[0], outData);
            return Arrays.copyOfRange(outData, 0, lenOfOutData[0]);
        }
    }

    public static int tr34UbindResponse(byte[] cert) {
        // Command 6, same contract as tr34BindResponse.
        int ret = Tr34JniNative.ddi_security_pinpad_tr34_cmd_deal(0,
                6,
                cert.length,
                cert,
                null,
                null,
                0);
        if (ret != 0) {
            Log.e(TAG, "tr34 Ubind Response Error, ret: " + ret);
            return ret;
        } else {
            return 0;
        }
    }
    /**
     * Command 7 follows the tr34UbindRequest pattern: a one-byte length from 0 to 127 in, trimmed
     * output or null back.
     */
    public static byte[] tr34KeyToken2PassRequest(int randomLen) {
        int[] lenOfOutData = new int[1];
        byte[] outData = new byte[TR34_MAX_OUT_DATA];
        byte[] lenData = new byte[1];

        if ((randomLen < 0)
                || (randomLen > 127)) {
            Log.e(TAG, "tr34 Key Token 2Pass Request Random Length Error, randomLen: " + randomLen);
            return null;
        }
        lenData[0] = (byte) randomLen;
        Log.i(TAG, "tr34 Key Token 2Pass Request Random Length, randomLen: " + lenData[0]);
        int ret = Tr34JniNative.ddi_security_pinpad_tr34_cmd_deal(0,
                7,
                lenData.length,
                lenData,
                lenOfOutData,
                outData,
                TR34_MAX_OUT_DATA);
        if (ret != 0) {
            Log.e(TAG, "tr34 Key Token 2Pass Request Error, ret: " + ret);
            return null;
        } else {
            tr34HexPrint(TAG, "tr34 Key Token 2Pass Request Data", lenOfOutData[0], outData);
            return Arrays.copyOfRange(outData, 0, lenOfOutData[0]);
        }
    }
    /**
     * Writes each int as four big-endian bytes, element i starting at lastIndex + 4*i; 0x01020304
     * at lastIndex 4 fills indices 4 to 7 with 01 02 03 04. Empty inData, or outData shorter than
     * inData.length * 4, throws IllegalArgumentException.
     */
    private static void tr34U32ToU8(byte[] outData,
                                    int[] inData,
                                    int lastIndex) {
        if (outData.length < (inData.length * 4)) {
            throw new IllegalArgumentException("Byte array length must be at least " + (inData.length * 4));
        }

        if (inData.length < 1) {
            throw new IllegalArgumentException("Length array must contain at least one element");
        }

        for(int i = 0; i < inData.length; i ++) {
            outData[i*4 + lastIndex] = (byte) (inData[i] >> 24);
            outData[i*4 + lastIndex + 1] = (byte) (inData[i] >> 16);
            outData[i*4 + lastIndex + 2] = (byte) (inData[i] >> 8);
            outData[i*4 + lastIndex + 3] = (byte) inData[i];
        }
    }

    /**
     * Builds command 8 input: a 4-byte big-endian key id count, each key id as 4 bytes, then the
     * certificate. keyid {1, 2} with a 100-byte cert gives 112 bytes starting 00000002 00000001
     * 00000002. An empty keyid array throws from the second tr34U32ToU8 call.
     */
    private static byte[] tr34WrapperKeyTokenResponse(int[] keyid,
                                                      byte[] cert) {
        byte[] inData = new byte[keyid.length * 4 + 4 + cert.length];

        tr34U32ToU8(inData, new int[]{keyid.length}, 0);
        tr34U32ToU8(inData, keyid, 4);
        System.arraycopy(cert, 0, inData, keyid.length * 4 + 4, cert.length);

        return inData;
    }

    public static byte[] tr34KeyToken2PassResponse(int[] keyid,
                                                   byte[] cert) {
        int[] lenOfOutData = new int[1];
        byte[] outData = new byte[TR34_MAX_OUT_DATA];

        byte[] inData_tmp = tr34WrapperKeyTokenResponse(keyid, cert);
        tr34HexPrint(TAG, "tr34 Key Token 2Pass Response In Data", inData_tmp.length, inData_tmp);

        int ret = Tr34JniNative.ddi_security_pinpad_tr34_cmd_deal(0,
                8,
                inData_tmp.length,
                inData_tmp,
                lenOfOutData,
                outData,
                outData.length);
        if (ret != 0) {
            Log.e(TAG, "tr34 Key Token 2Pass Response Error, ret: " + ret);
            return null;
        } else {
            tr34HexPrint(TAG, "tr34 Key Token 2Pass Response Out Data", lenOfOutData[0], outData);
            return Arrays.copyOfRange(outData, 0, lenOfOutData[0]);
        }
    }

};
