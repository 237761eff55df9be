/*
 * Wraps each card operation as one native call through CardsJni. Every method except exchangeCmd
 * picks an integer command code from the constants at the end, packs any page address or counter
 * number into an int array, and passes payload bytes and a fixed-size response buffer. A native
 * return of 1 counts as success. The response is then trimmed to the length the native side writes
 * into outLen[0]; byte-returning methods hand back that copy and int-returning ones return 0,
 * while failures give null or -1. exchangeCmd instead sends raw bytes through a pass-through call
 * whose return value is the response length.
 */
package com.dorvovan.oaf.apiv3.card.ultralight;

import android.content.Context;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.libcards.CardsJni;

public class UltralightEV1CardHandlerImpl implements UltralightEV1CardHandler {

    private Context mContext;

    public UltralightEV1CardHandlerImpl(Context context) {
        this.mContext = context;
    }

    @Override
    public byte[] getCardVersion() {
        byte[] cardVersion = new byte[64];
        // Single-element array so the native call can write back the response length; it starts at
        // 0.
        int[] outLen = new int[1];

        // The version request carries no payload, so an empty array and length 0 are passed.
        byte[] pData = new byte[0];
        int[] cmdEntity = new int[]{};
        int ret = CardsJni.getInstance().RFCmdIoctl(MIFARE_UL_EV1_GET_VERSION, cmdEntity, pData, pData.length, cardVersion, outLen);
        LogUtils.debug("getCardVersion RFCmdIoctl ret:{} outLen:{}", ret, outLen[0]);
        // Only 1 counts as success; any other return, including 0, yields null. Copying exactly
        // outLen[0] bytes drops the unused tail of the 64-byte buffer, e.g. outLen 8 returns an
        // 8-byte array, and an outLen above 64 makes arraycopy throw.
        if (ret == 1) {
            byte[] bytes = new byte[outLen[0]];
            System.arraycopy(cardVersion, 0, bytes, 0, outLen[0]);
            LogUtils.debug("version data:{}", ByteUtils.byteArray2HexString(bytes));
            return bytes;
        }
        return null;
    }

    @Override
    public int authority(byte[] password) {
        byte[] resp = new byte[128];
        int[] outLen = new int[1];

        int[] cmdEntity = new int[]{};
        // The password bytes are the payload with their own length, so a null password throws
        // NullPointerException here before any native call.
        int ret = CardsJni.getInstance().RFCmdIoctl(MIFARE_UL_EV1_PWD_AUTH, cmdEntity, password, password.length, resp, outLen);
        LogUtils.debug("authority RFCmdIoctl ret:{} outLen:{}", ret, outLen[0]);
        // The response is copied only for logging; callers see 0 on success and -1 otherwise,
        // never the response bytes.
        if (ret == 1) {
            byte[] bytes = new byte[outLen[0]];
            System.arraycopy(resp, 0, bytes, 0, outLen[0]);
            LogUtils.debug("authority data:{}", ByteUtils.byteArray2HexString(bytes));
            return 0;
        }
        return -1;

    }

    @Override
    public byte[] read(byte address) {
        LogUtils.debug("read address:{}", address);

        byte[] pageData = new byte[128];
        int[] outLen = new int[1];
        byte[] pData = new byte[0];
        // The byte address widens to int with sign extension, so addresses 0x80 and above reach
        // the native side as negatives, e.g. (byte) 0x80 becomes -128.
        int[] cmdEntity = new int[]{address};
        int ret = CardsJni.getInstance().RFCmdIoctl(MIFARE_UL_EV1_READ, cmdEntity, pData, pData.length, pageData, outLen);
        LogUtils.debug("read RFCmdIoctl ret:{} outLen:{}", ret, outLen[0]);
        if (ret == 1) {
            byte[] bytes = new byte[outLen[0]];
            System.arraycopy(pageData, 0, bytes, 0, outLen[0]);
            LogUtils.debug("read data:{}", ByteUtils.byteArray2HexString(bytes));
            return bytes;
        }
        return null;
    }

    @Override
    public byte[] fastRead(byte startAddress, byte endAddress) {
        LogUtils.debug("fastRead minAddress:{} maxAddress:{}", startAddress, endAddress);
        // 1024 bytes (256 × 4) is the most this method can receive; an outLen above that makes
        // arraycopy throw.
        byte[] pageData = new byte[256 * 4];
        int[] outLen = new int[1];

        byte[] pData = new byte[0];
        // Start and end go in that order; nothing here checks that startAddress is not past
        // endAddress.
        int[] cmdEntity = new int[]{startAddress, endAddress};
        int ret = CardsJni.getInstance().RFCmdIoctl(MIFARE_UL_EV1_FAST_READ, cmdEntity, pData, pData.length, pageData, outLen);
        LogUtils.debug("fastRead RFCmdIoctl ret:{} outLen:{}", ret, outLen[0]);
        if (ret == 1) {
            byte[] bytes = new byte[outLen[0]];
            System.arraycopy(pageData, 0, bytes, 0, outLen[0]);
            LogUtils.debug("fastRead data:{}", ByteUtils.byteArray2HexString(bytes));
            return bytes;
        }
        return null;
    }

    @Override
    public int write(byte address, byte[] data, boolean isCompatibleWriteEnabled) {
        LogUtils.debug("write address:{} writeData:{} isCompatibility:{}", address, ByteUtils.byteArray2HexString(data), isCompatibleWriteEnabled);

        byte[] respData = new byte[128];
        int[] outLen = new int[1];

        int[] cmdEntity = new int[]{address};
        int ret = -1;
        // The flag only chooses the command code; address, data and buffers are the same on both
        // paths.
        if (isCompatibleWriteEnabled) {
            ret = CardsJni.getInstance().RFCmdIoctl(MIFARE_UL_EV1_COMPATIBILITY_WRITE, cmdEntity, data, data.length, respData, outLen);
        } else {
            ret = CardsJni.getInstance().RFCmdIoctl(MIFARE_UL_EV1_WRITE, cmdEntity, data, data.length, respData, outLen);
        }
        LogUtils.debug("write RFCmdIoctl ret:{} outLen:{}", ret, outLen[0]);
        if (ret == 1) {
            byte[] bytes = new byte[outLen[0]];
            System.arraycopy(respData, 0, bytes, 0, outLen[0]);
            LogUtils.debug("write data:{}", ByteUtils.byteArray2HexString(bytes));
            return 0;
        }
        return -1;

    }

    @Override
    public byte[] readCNT(byte counterNum) {
        LogUtils.debug("readCNT address:{}", counterNum);

        byte[] counterData = new byte[64];
        int[] outLen = new int[1];

        byte[] pData = new byte[0];
        // The counter number is the only entity element and widens to int with sign extension,
        // like the page address in read.
        int[] cmdEntity = new int[]{counterNum};
        int ret = CardsJni.getInstance().RFCmdIoctl(MIFARE_UL_EV1_READ_CNT, cmdEntity, pData, pData.length, counterData, outLen);
        LogUtils.debug("readCNT RFCmdIoctl ret:{} outLen:{}", ret, outLen[0]);
        if (ret == 1) {
            byte[] bytes = new byte[outLen[0]];
            System.arraycopy(counterData, 0, bytes, 0, outLen[0]);
            LogUtils.debug("readCNT:{}", ByteUtils.byteArray2HexString(bytes));
            return bytes;
        }
        return null;
    }

    @Override
    public int increaseCNT(byte counterNum, byte[] value) {
        LogUtils.debug("increaseCNT address:{} data:{}", counterNum, ByteUtils.byteArray2HexString(value));

        byte[] counterData = new byte[128];
        int[] outLen = new int[1];

        int[] cmdEntity = new int[]{counterNum};
        // value is sent unchanged as the increment payload; its length is not checked here, and a
        // null value throws before the native call.
        int ret = CardsJni.getInstance().RFCmdIoctl(MIFARE_UL_EV1_INCR_CNT, cmdEntity, value, value.length, counterData, outLen);
        LogUtils.debug("increaseCNT RFCmdIoctl ret:{} outLen:{}", ret, outLen[0]);
        if (ret == 1) {
            byte[] bytes = new byte[outLen[0]];
            System.arraycopy(counterData, 0, bytes, 0, outLen[0]);
            LogUtils.debug("increaseCNT data:{}", ByteUtils.byteArray2HexString(bytes));
            return 0;
        }
        return -1;
    }

    @Override
    public byte[] readSIG() {
        LogUtils.debug("readSIG");

        byte[] sigData = new byte[64];
        int[] outLen = new int[1];

        byte[] pData = new byte[0];
        // Here cmdEntity holds one element, 0, rather than being empty as in getCardVersion.
        int[] cmdEntity = new int[1];
        int ret = CardsJni.getInstance().RFCmdIoctl(MIFARE_UL_EV1_READ_SIG, cmdEntity, pData, pData.length, sigData, outLen);
        LogUtils.debug("readSIG RFCmdIoctl ret:{} outLen:{}", ret, outLen[0]);
        if (ret == 1) {
            byte[] bytes = new byte[outLen[0]];
            System.arraycopy(sigData, 0, bytes, 0, outLen[0]);
            LogUtils.debug("readSIG:{}", ByteUtils.byteArray2HexString(bytes));
            return bytes;
        }
        return null;
    }

    @Override
    public int checkTearingEvent(byte counterNum) {
        LogUtils.debug("checkTearingEvent address:{}", counterNum);

        byte[] valueData = new byte[128];
        int[] outLen = new int[1];
        byte[] pData = new byte[0];
        int[] cmdEntity = new int[]{counterNum};
        int ret = CardsJni.getInstance().RFCmdIoctl(MIFARE_UL_EV1_CHECK_TEARING_EVENT, cmdEntity, pData, pData.length, valueData, outLen);
        LogUtils.debug("checkTearingEvent RFCmdIoctl ret:{} outLen:{}", ret, outLen[0]);
        // The result is the card's tearing flag (0xBD: the last increment was not torn), or -1
        // when the command failed.
        if (ret == 1) {
            byte[] bytes = new byte[outLen[0]];
            System.arraycopy(valueData, 0, bytes, 0, outLen[0]);
            LogUtils.debug("checkTearingEvent data:{}", ByteUtils.byteArray2HexString(bytes));
            // Reads valueData rather than the trimmed copy; masking with 0xFF gives 0–255, e.g.
            // 0xBD returns 189 instead of -67. If success comes with outLen 0, the result is 0
            // from the fresh buffer.
            return valueData[0] & 0xFF;
        }
        return -1;
    }

    @Override
    public byte[] exchangeCmd(byte[] sendData) {

        LogUtils.debug("exchangeCmd send:{}", ByteUtils.byteArray2HexString(sendData));
        byte[] respData = new byte[256];
        // The first argument 1 is passed as given. The return is the response length, not a
        // status, and respData.length offers at most 256 bytes of room.
        int ret = CardsJni.getInstance().sdkRFCmdPassThrought(1, sendData, sendData.length, respData, respData.length);
        LogUtils.debug("exchangeCmd sdkRFCmdPassThrought ret:{} outLen:{}", ret);
        // Any positive length counts as success and is the number of bytes copied; zero or a
        // negative return gives null.
        if (ret > 0) {
            byte[] bytes = new byte[ret];
            System.arraycopy(respData, 0, bytes, 0, ret);
            LogUtils.debug("exchangeCmd receive:{}", ByteUtils.byteArray2HexString(bytes));
            return bytes;
        }
        return null;
    }

    /**
     * Values passed as RFCmdIoctl's first argument to select the operation; changing one changes
     * which native operation a method requests.
     */
    private static final int MIFARE_UL_EV1_GET_VERSION = 1;
    private static final int MIFARE_UL_EV1_READ = 2;
    private static final int MIFARE_UL_EV1_FAST_READ = 3;
    private static final int MIFARE_UL_EV1_WRITE = 4;
    private static final int MIFARE_UL_EV1_COMPATIBILITY_WRITE = 5;
    private static final int MIFARE_UL_EV1_READ_CNT = 6;
    private static final int MIFARE_UL_EV1_INCR_CNT = 7;
    private static final int MIFARE_UL_EV1_PWD_AUTH = 8;
    private static final int MIFARE_UL_EV1_READ_SIG = 9;
    private static final int MIFARE_UL_EV1_CHECK_TEARING_EVENT = 10;
    private static final int MIFARE_UL_EV1_VCSL = 11;

}
