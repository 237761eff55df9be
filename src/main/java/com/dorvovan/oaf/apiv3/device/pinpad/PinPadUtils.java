/*
 * Maps logical PinPad key indexes to storage slots, turns keypad codes into bytes, checks firmware
 * for a newer interface, and parses tag-length-value replies into a map. Master keys and work keys
 * each split their slot range into a single-length block and a double-length block. getRealIndex
 * shifts a double-length index by that block's head, and getKeyLengthByRealIndex reverses it by
 * comparing against the same head. MKEY_EXTERNAL_MAX_INDEX is fixed once, at class load, from
 * isSupportNewInterface, so the firmware query runs before any caller can read that limit.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

import android.os.Build;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.obmelio.ddiinterface.Ddi;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class PinPadUtils {
    /**
     * Master key slots 0 to 101 hold single-length keys and 102 to 203 double-length ones; work
     * key slots 0 to 127 hold single-length keys and 128 to 255 double-length ones.
     */
    public static final int WKEY_INDEX_SINGLE_HEAD = 0;
    public static final int MKEY_INDEX_SINGLE_HEAD = 0;
    public static final int WKEY_INDEX_SINGLE_END = 127;
    public static final int MKEY_INDEX_SINGLE_END = 101;
    public static final int WKEY_INDEX_DOUBLE_HEAD = 128;
    public static final int MKEY_INDEX_DOUBLE_HEAD = 102;
    public static final int WKEY_INDEX_DOUBLE_END = 255;
    public static final int MKEY_INDEX_DOUBLE_END = 203;

    private static final int MKEY_EXTERNAL_MAX_INDEX_NEW = 100;
    private static final int MKEY_EXTERNAL_MAX_INDEX_OLD = 20;

    /**
     * Computed once during class initialization: 100 when isSupportNewInterface returns true, else
     * 20. Because that check also returns true on any failure, the limit falls back to 100 and not
     * 20.
     */
    public static final int MKEY_EXTERNAL_MAX_INDEX = isSupportNewInterface() ? MKEY_EXTERNAL_MAX_INDEX_NEW : MKEY_EXTERNAL_MAX_INDEX_OLD;

    public static final int KEY_LENGTH_SINGLE = 0;
    public static final int KEY_LENGTH_DOUBLE = 1;

    public static final int KEY_TYPE_MKEY = 0;
    public static final int KEY_TYPE_WKEY = 1;

    public static final int WKEY_INDEX_TMP = 127;

    public static final int TAK_INDEX_OFFSET = 0;
    public static final int TPK_INDEX_OFFSET = 1;
    public static final int TDK_INDEX_OFFSET = 2;
    public static final int TEK_INDEX_OFFSET = 3;
    public static final int PLAINKEY_INDEX_OFFSET = 80;



    public static final byte TR31_KEY_USAGE_TYPE_TMK = 0;
    public static final byte TR31_KEY_USAGE_TYPE_IPEK = 1;
    public static final byte TR31_KEY_USAGE_TYPE_CVK = 2;
    public static final byte TR31_KEY_USAGE_TYPE_TDK = 3;
    public static final byte TR31_KEY_USAGE_TYPE_TR31_KBPK = 4;
    public static final byte TR31_KEY_USAGE_TYPE_MAC1_TDES = 5;
    public static final byte TR31_KEY_USAGE_TYPE_MAC1 = 6;
    public static final byte TR31_KEY_USAGE_TYPE_MAC2 = 7;
    public static final byte TR31_KEY_USAGE_TYPE_MAC3 = 8;
    public static final byte TR31_KEY_USAGE_TYPE_MAC4 = 9;
    public static final byte TR31_KEY_USAGE_TYPE_MAC5 = 10;
    public static final byte TR31_KEY_USAGE_TYPE_MAC6 = 11;
    public static final byte TR31_KEY_USAGE_TYPE_CMAC = 12;
    public static final byte TR31_KEY_USAGE_TYPE_HMAC = 13;
    public static final byte TR31_KEY_USAGE_TYPE_TPK = 14;
    public static final byte TR31_KEY_USAGE_TYPE_BDK = 15;



    /**
     * A single-length key keeps its index, while a double-length key adds its block head, so
     * master index 5 becomes 107 and work index 5 becomes 133. Any keyType other than
     * KEY_TYPE_MKEY is treated as a work key, and the result is not range-checked.
     */
    static int getRealIndex(int keyType, int keyLength, int keyIndex) {
        int index = keyIndex;

        if (keyType == KEY_TYPE_MKEY) {
            if (keyLength == KEY_LENGTH_DOUBLE) {
                index += MKEY_INDEX_DOUBLE_HEAD;
            }
        } else {
            if (keyLength == KEY_LENGTH_DOUBLE) {
                index += WKEY_INDEX_DOUBLE_HEAD;
            }
        }
        LogUtils.debug("getRealIndex keyType is {},keyLength is {},in index = {},out index = {}",keyType == KEY_TYPE_MKEY?"mkey":"wkey",keyLength == KEY_LENGTH_SINGLE?"DES":"3DES",keyIndex,index);
        return index;
    }

    /**
     * Inverse of getRealIndex: any real index at or past the double head counts as double length.
     * For example, master 107 gives DOUBLE and master 101 gives SINGLE, while work 127 gives
     * SINGLE.
     */
    static int getKeyLengthByRealIndex(int keyType, int keyRealIndex) {
        LogUtils.debug("getKeyLength keyType is {},in realIndex = {}",keyType == KEY_TYPE_MKEY?"mkey":"wkey",keyRealIndex);

        if (keyType == KEY_TYPE_MKEY) {
            if (keyRealIndex >= MKEY_INDEX_DOUBLE_HEAD) {
                return KEY_LENGTH_DOUBLE;
            }
        } else {
            if (keyRealIndex >= WKEY_INDEX_DOUBLE_HEAD) {
                return KEY_LENGTH_DOUBLE;
            }
        }
        LogUtils.debug("getKeyLength keyType is {},in realIndex = {}",keyType == KEY_TYPE_MKEY?"mkey":"wkey",keyRealIndex);
        return KEY_LENGTH_SINGLE;
    }


    public static final int EACH_WKEY_BLOCK_OF_MKEY = 4;


    /**
     * Codes 1 to 9 become the ASCII digits '1' to '9' by adding 0x30, and 11 becomes '0'. Codes 10
     * and 12 become '*' and '#', and 13 to 15 map to fixed control bytes. Any other code,
     * including 0, yields 0.
     */
    public static byte keyCodeConvert(int keyCode) {
        byte code = 0;
        switch (keyCode) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                code = (byte)(keyCode + 0x30);
                break;
            case 10:
                code = 0x2A;
                break;
            case 11:
                code = 0x30;
                break;
            case 12:
                code = 0x23;
                break;
            case 13:
                code = 0x18;
                break;
            case 14:
                code = (byte)0xFE;
                break;
            case 15:
                code = (byte)0x0D;
                break;
        }

        return code;
    }


    /**
     * Model N3 returns true without asking the firmware. Otherwise the version is read into a
     * 64-byte buffer, bytes 8 to 13 are decoded as six digits and compared with 170306, so
     * "170305" gives false. A nonzero firmware return, or any thrown exception or error, yields
     * true.
     */
    public static boolean isSupportNewInterface() {
        try {
            byte[] tmp = new byte[64];
            if(android.os.Build.MODEL.equalsIgnoreCase("N3")){
                return true;
            }
            int ret = Ddi.ddi_sys_get_firmwarever(tmp, 2);
            if (ret == 0) {
                byte[] k21CoreVer = new byte[17];
                System.arraycopy(tmp, 0, k21CoreVer, 0, 17);
                String coreVer=new String(Arrays.copyOfRange(k21CoreVer,8,14),StandardCharsets.UTF_8);
                int coreVerNum=Integer.parseInt(coreVer);
                if (coreVerNum >= 170306) {
                    return true;
                } else {
                    return false;
                }
            }
        } catch (Exception | Error error) {
            LogUtils.error("isSupportNewInterface error: {}", error.getMessage());
            return true;
        }

        return true;
    }

    /**
     * Each record is a one-byte tag, two length bytes combined by ByteUtils.byte2int, and then
     * that many value bytes, stored as a hex string under the tag. A repeated tag overwrites the
     * earlier entry. Input longer than 1024 bytes makes put throw BufferOverflowException.
     */
    static Map<Byte, String> parseDealCmdTlvData(byte[] data) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(1024);
        byteBuffer.put(data);
        Map<Byte, String> tlvMap = new HashMap<>();
        byte tag = 0;
        int len = 0;
        int rxHeaderLen = 0;
        byte[] value = null;
        byte[] rxLen = new byte[4];
        int step = 0;

        ((Buffer) byteBuffer).flip();

        while (byteBuffer.hasRemaining()) {
            byte in = byteBuffer.get();
            switch (step) {
                case 0: //tag
                    tag = in;
                    step += 1;
                    rxHeaderLen = 0;
                    break;
                case 1: //length
                    rxLen[rxHeaderLen] = in;
                    rxHeaderLen += 1;
                    // The first length byte only fills rxLen; the loop waits for the second byte
                    // before decoding.
                    if (rxHeaderLen < 2) {
                        continue;
                    }
                    len = ByteUtils.byte2int(rxLen[0],rxLen[1]);
                    LogUtils.debug("rxLen = {}", len);
                    step += 1;
                    rxHeaderLen = 0;
                    value = new byte[len];
                    break;
                case 2: //value
                    // A zero length stops parsing at the next byte and returns the entries
                    // gathered so far.
                    if (value == null || value.length == 0) {
                        LogUtils.debug("value is null");
                        return tlvMap;
                    }

                    value[rxHeaderLen] = in;
                    rxHeaderLen += 1;

                    // The record is stored only once its last value byte arrives, so a truncated
                    // final record is dropped. For example, tag 0x01 with length bytes that
                    // byte2int reads as 2, followed by AB CD, stores the hex text of AB CD under
                    // key 0x01.
                    if (rxHeaderLen >= len) {
                        step = 0;
                        rxHeaderLen = 0;
                        len = 0;
                        String va = ByteUtils.byteArray2HexString(value);
                        tlvMap.put(tag, va);
                    }
                    break;
            }
        }
        return tlvMap;
    }
}
