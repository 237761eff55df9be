/*
 * Wraps a native card-reader interface for NTAG commands. Each method fills an int parameter
 * array, a send buffer and a fixed receive buffer, calls RFCmdIoctl with one of the command codes
 * below, and treats a return of 1 as success. On success the first outLen[0] bytes of the receive
 * buffer are copied into an exact-size array. Methods that return bytes give that array or null,
 * while authority and write give 0 or -1. exchangeCmd uses the pass-through call instead, where
 * the return value itself is the reply length.
 */
package com.dorvovan.oaf.apiv3.card.ntag;

import android.content.Context;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.libcards.CardsJni;

public class NTAGCardHandlerImpl implements NTAGCardHandler {

    private Context mContext;

    private final static int NTAG_GET_VERSION = 1;//the command of get ntag version
    private final static int NTAG_READ = 2;//the command of read ntag data
    private final static int NTAG_FAST_READ = 3; //the command of fast read ntag data
    private final static int NTAG_WRITE = 4;//the command of write ntag data
    private final static int NTAG_COMPATIBILITY_WRITE = 5;//the command of compatibility write ntag data
    private final static int NTAG_READ_CNT = 6;//the command of read ntag counter
    private final static int NTAG_PWD_AUTH = 8;//the command of ntag password authority
    private final static int NTAG_READ_SIG = 9;//the command of read ntag signature

    public NTAGCardHandlerImpl(Context context) {
        mContext = context;
    }

    /**
     * Sends no parameters and no payload; the reply must fit in 64 bytes and is returned trimmed
     * to outLen[0], or null when the call does not return 1.
     */
    @Override
    public byte[] getCardVersion() {
        int[] outLen = new int[1];
        byte[] recvData = new byte[64];
        byte[] sendData = new byte[0];
        int[] input = new int[0];
        int ret =  CardsJni.getInstance().RFCmdIoctl(NTAG_GET_VERSION, input, sendData, 0, recvData, outLen);
        LogUtils.debug("getCardVersion RFCmdIoctl ret:{} outLen:{}", ret, outLen[0]);
        if(ret == 1){
            byte[] data = new byte[outLen[0]];
            System.arraycopy(recvData, 0, data, 0, outLen[0]);
            LogUtils.debug("version data:{}", ByteUtils.byteArray2HexString(data));
            return data;
        }

        return null;
    }

    /**
     * Passes the password as the payload with its full length. The reply is copied only for
     * logging, so callers see 0 on success and -1 otherwise, and a null passwd fails at
     * passwd.length.
     */
    @Override
    public int authority(byte[] passwd) {
        int[] outLen = new int[1];
        byte[] recvData = new byte[128];
        int[] input = new int[0];

        int ret = CardsJni.getInstance().RFCmdIoctl(NTAG_PWD_AUTH, input, passwd, passwd.length, recvData, outLen);
        LogUtils.debug("authority RFCmdIoctl ret:{} outLen:{}", ret, outLen[0]);
        if(ret == 1){
            byte[] data = new byte[outLen[0]];
            System.arraycopy(recvData, 0, data, 0, outLen[0]);
            LogUtils.debug("authority data:{}", ByteUtils.byteArray2HexString(data));
            return 0;
        }

        return -1;
    }

    /**
     * Reads from one address, given as the single int parameter, with an empty payload; returns
     * the reply trimmed to outLen[0], or null on failure.
     */
    @Override
    public byte[] read(byte wordAddr) {
        LogUtils.debug("read address:{}", wordAddr);
        int[] outLen = new int[1];
        byte[] recvData = new byte[128];
        byte[] sendData = new byte[0];
        int[] input = new int[1];
        // Masked to 0..0xFF, so addresses from 0x80 up do not reach RFCmdIoctl as negative ints.
        input[0] = wordAddr & 0xFF;
        int ret =  CardsJni.getInstance().RFCmdIoctl(NTAG_READ, input, sendData, 0, recvData, outLen);
        LogUtils.debug("read RFCmdIoctl ret:{} outLen:{}", ret, outLen[0]);
        if(ret == 1){
            byte[] data = new byte[outLen[0]];
            System.arraycopy(recvData, 0, data, 0, outLen[0]);
            LogUtils.debug("read data:{}", ByteUtils.byteArray2HexString(data));
            return data;
        }
        return null;
    }

    @Override
    public byte[] fastRead(byte startAddr, byte endAddr) {
        LogUtils.debug("fastRead minAddress:{} maxAddress:{}", startAddr, endAddr);
        int[] outLen = new int[1];
        byte[] recvData = new byte[128];
        byte[] sendData = new byte[0];
        int[] input = new int[2];
        // Both addresses are masked to 0..0xFF like read's; the reply for the whole range must fit
        // the 128-byte buffer.
        input[0] = startAddr & 0xFF;
        input[1] = endAddr & 0xFF;
        int ret =  CardsJni.getInstance().RFCmdIoctl(NTAG_FAST_READ, input, sendData, 0, recvData, outLen);
        LogUtils.debug("fastRead RFCmdIoctl ret:{} outLen:{}", ret, outLen[0]);
        if(ret == 1){
            byte[] data = new byte[outLen[0]];
            System.arraycopy(recvData, 0, data, 0, outLen[0]);
            LogUtils.debug("fastRead data:{}", ByteUtils.byteArray2HexString(data));
            return data;
        }
        return null;
    }

    /**
     * The flag picks command code 5 (compatibility write) or 4. Both send the whole sendData array
     * as payload and the masked address as the parameter, so sendData must be non-null because its
     * length is read for the call. Returns 0 when the call returns 1 and -1 otherwise, discarding
     * the reply bytes.
     */
    @Override
    public int write(byte wordAddr, byte[] sendData, boolean isCompatibility) {

        LogUtils.debug("write address:{} writeData:{} isCompatibility:{}",
                wordAddr, ByteUtils.byteArray2HexString(sendData), isCompatibility);

        int ret;
        int[] outLen = new int[1];
        byte[] recvData = new byte[128];
        int[] input = new int[1];
        input[0] = wordAddr & 0xFF;

        if(isCompatibility){
            ret =  CardsJni.getInstance().RFCmdIoctl(NTAG_COMPATIBILITY_WRITE,
                    input, sendData, sendData.length, recvData, outLen);
        } else {
            ret =  CardsJni.getInstance().RFCmdIoctl(NTAG_WRITE,
                    input, sendData, sendData.length, recvData, outLen);
        }

        LogUtils.debug("write RFCmdIoctl ret:{} outLen:{}", ret, outLen[0]);
        if(ret == 1){
            byte[] data = new byte[outLen[0]];
            System.arraycopy(recvData, 0, data, 0, outLen[0]);
            LogUtils.debug("write data:{}", ByteUtils.byteArray2HexString(data));
            return 0;
        }
        return -1;
    }

    /**
     * Asks for a counter selected by type; the reply must fit in 64 bytes and is returned trimmed,
     * or null on failure.
     */
    @Override
    public byte[] readCNT(byte type) {
        LogUtils.debug("readCNT address:{}", type);
        int[] outLen = new int[1];
        byte[] recvData = new byte[64];
        byte[] sendData = new byte[0];
        int[] input = new int[1];
        // Unlike the address methods, type is widened without masking, so a value such as
        // (byte)0x80 arrives as -128.
        input[0] = type;

        int ret =  CardsJni.getInstance().RFCmdIoctl(NTAG_READ_CNT, input, sendData, 0, recvData, outLen);
        LogUtils.debug("readCNT RFCmdIoctl ret:{} outLen:{}", ret, outLen[0]);
        if(ret == 1){
            byte[] data = new byte[outLen[0]];
            System.arraycopy(recvData, 0, data, 0, outLen[0]);
            LogUtils.debug("readCNT:{}", ByteUtils.byteArray2HexString(data));
            return data;
        }
        return null;
    }

    @Override
    public byte[] readSIG() {
        LogUtils.debug("readSIG");
        int[] outLen = new int[1];
        byte[] recvData = new byte[64];
        byte[] sendData = new byte[0];
        // The one-element parameter array is never assigned and stays at its default 0.
        int[] input = new int[1];

        int ret =  CardsJni.getInstance().RFCmdIoctl(NTAG_READ_SIG, input, sendData, 0, recvData, outLen);
        LogUtils.debug("readSIG RFCmdIoctl ret:{} outLen:{}", ret, outLen[0]);
        if(ret == 1){
            byte[] data = new byte[outLen[0]];
            System.arraycopy(recvData, 0, data, 0, outLen[0]);
            LogUtils.debug("readSIG:{}", ByteUtils.byteArray2HexString(data));
            return data;
        }
        return null;
    }

    /**
     * Sends raw bytes through sdkRFCmdPassThrought with a 256-byte receive buffer whose size is
     * passed as the limit. Unlike the other methods, the return value is the reply length: a
     * positive value yields that many bytes, while zero or a negative value yields null.
     */
    @Override
    public byte[] exchangeCmd(byte[] sendData) {
        LogUtils.debug("exchangeCmd send:{}", ByteUtils.byteArray2HexString(sendData));

        byte[] recvData = new byte[256];
        int ret = CardsJni.getInstance().sdkRFCmdPassThrought( 1, sendData,  sendData.length, recvData, recvData.length);
        LogUtils.debug("exchangeCmd sdkRFCmdPassThrought ret:{} outLen:{}", ret);
        if(ret > 0){
            byte[] data = new byte[ret];
            System.arraycopy(recvData, 0, data, 0, ret);
            LogUtils.debug("exchangeCmd receive:{}", ByteUtils.byteArray2HexString(data));
            return data;
        }

        return null;
    }
}
