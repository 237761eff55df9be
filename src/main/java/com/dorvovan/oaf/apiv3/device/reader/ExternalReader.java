/*
 * Drives an external card reader reached through the pinpad's communication channel, sending short
 * command frames through an ExternalComm framer and parsing the replies. Every command goes out
 * with the same two header bytes, 0x12 and 0xdb, and its first payload byte selects the operation.
 * powerOn and exchangeApdu close the channel once a reply has been read. Each method returns 0 on
 * success and -1 when a send, ack or reply format check fails; other non-zero framer results pass
 * through as they are.
 */
package com.dorvovan.oaf.apiv3.device.reader;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.external.ExternalComm;
import com.dorvovan.external.comm.CommInterface;
import com.dorvovan.oaf.apiv3.device.extpinpad.ExtPinPadImpl;

import java.util.Arrays;

public class ExternalReader {
    private final CommInterface mCommInterface;
    private final ExternalComm mReaderFrame;

    public ExternalReader() {
        // The static field is read once here, so this instance does not see a later reassignment
        // of ExtPinPadImpl.mCommInterface.
        mCommInterface = ExtPinPadImpl.mCommInterface;
        mReaderFrame = new ExternalComm(mCommInterface);
    }

    /**
     * Sends 0x40 0x03 and waits 100 for an ack. It then waits for a text frame with 0x0C and reads
     * the reply into a 16-byte buffer. The reply is accepted only if its first byte is 0x46.
     * Returns 0 on a match, -1 on a wrong first byte, the non-zero text-frame result, or the
     * negative read result.
     */
    public int powerOn(int timeout, byte[] atrData) {
        int ret;
        byte[] psData = new byte[8];
        byte[] atr = new byte[16];
        byte[] sn = new byte[4];
        int offset = 0;
        // offset counts the payload bytes written, and Arrays.copyOf trims the 8-byte scratch
        // buffer to that length.
        psData[offset++] = 0x40;
        psData[offset++] = 0x03;
        ret = mReaderFrame.sendFrameData((byte) 0x12, (byte) 0xdb, Arrays.copyOf(psData, offset));
        LogUtils.debug("sendFrameData ret:{}", ret);
        if (ret != 0) {
            LogUtils.debug("sendFrameData err {}", ret);
            return -1;
        }
        //receiveACK
        ret = mReaderFrame.receiveAckFrame(100);
        if (ret != 0) {
            LogUtils.debug("Ack err ");
            return -1;
        }
        ret = mReaderFrame.receiveTextFrame(timeout, 0x0C);
        LogUtils.debug("powerOn ret:{}", ret);
        if (ret != 0) {
            return ret;
        }
        ret = mReaderFrame.receiveFrameData(atr, timeout);
        if (ret < 0) {
            LogUtils.debug("search ret = {}", ret);
        } else {
            LogUtils.debug("search card ret:{} response data:{}", ret, ByteUtils.byteArray2HexString(atr));
            if (atr[0] == 0x46) {
                byte statusCode = atr[1];
                byte cid = atr[2];
                byte afi = atr[3];
                System.arraycopy(atr, 4, sn, 0, sn.length);
                // ret is the received byte count, so the last received byte is at ret - 1.
                byte sId = atr[ret - 1];
                LogUtils.debug("search status = {}, cid = {}, cardType = {}, sak = {}, data = {}", statusCode, cid, afi, sId, ByteUtils.byteArray2HexString(sn));
                atrData[0] = (byte) (ret - 2);
                // Copies ret - 2 bytes starting at index 2. For example, ret = 10 copies atr[2..9]
                // into atrData[0..7], so atrData must hold at least ret - 2 bytes.
                System.arraycopy(atr, 2, atrData, 0, ret - 2);
                ret = 0;
            } else {
                ret = -1;
            }
        }
        // Reached on every path after the text frame succeeded, whether the read failed or the
        // reply was accepted or rejected.
        mCommInterface.commClose();
        return ret;
    }

    /**
     * Sends the single byte 0x41 as one send-and-receive exchange with a 1000 timeout. Only the
     * first 32 of the 64 reply bytes are logged, and the framer result is returned unchanged
     * without closing the channel.
     */
    public int active() {
        int ret;
        byte[] psData = new byte[8];
        byte[] atr = new byte[64];
        int offset = 0;
        psData[offset++] = 0x41;  //Active
        ret = mReaderFrame.sectionFrameData((byte) 0x12, (byte) 0xdb, Arrays.copyOf(psData, offset), atr, 1000);
        LogUtils.debug("active {}", ret);
        LogUtils.debug("active response data:{}", ByteUtils.byteArray2HexString(Arrays.copyOf(atr, 32)));
        return ret;
    }

    public int powerOff() {
        int ret;
        byte[] para = new byte[8];
        int offset = 0;
        para[offset++] = 0x43;
        // Unlike powerOn, no ack frame is read here; only the 0x0C text frame is awaited, with a
        // 200 timeout.
        ret = mReaderFrame.sendFrameData((byte) 0x12, (byte) 0xdb, Arrays.copyOf(para, offset));
        LogUtils.debug("powerOff {}", ret);
        if (ret != 0) {
            LogUtils.debug("sendFrameData err {}", ret);
            return -1;
        }
        ret = mReaderFrame.receiveTextFrame(200, 0x0C);
        LogUtils.debug("powerOff ret:{}", ret);
        return ret;
    }

    /**
     * Sends 0x42 0x00 followed by the command APDU. The reply counts only when it starts with the
     * same two bytes; byte 2 is skipped and everything from index 3 is the response. For example,
     * ret = 7 gives rapduLen[0] = 4 and rapdu = rspData[3..6].
     */
    public int exchangeApdu(byte[] capdu, byte[] rapdu, int[] rapduLen, int timeout) {
        final byte TRANS = 0x42;
        int ret;
        byte[] cmd = new byte[512];
        byte[] rspData = new byte[512];
        int offset = 0;

        cmd[offset++] = TRANS;
        cmd[offset++] = 0x00;

        // The 512-byte frame leaves 510 bytes for capdu, and a longer APDU makes arraycopy throw.
        System.arraycopy(capdu, 0, cmd, offset, capdu.length);
        offset += capdu.length;

        ret = mReaderFrame.sendFrameData((byte) 0x12, (byte) 0xdb, Arrays.copyOf(cmd, offset));
        if (ret != 0) {
            LogUtils.debug("exchangeApdu err {}", ret);
            return -1;
        }

        ret = mReaderFrame.receiveFrameData(rspData, timeout);
        LogUtils.debug("receiveFrameData ret:{}", ret);
        if (ret < 0) {
            LogUtils.debug("search ret = {}", ret);
        } else if (rspData[0] == TRANS && rspData[1] == 0x00) {
            rapduLen[0] = ret - 3;
            System.arraycopy(rspData, 3, rapdu, 0, ret - 3);
            LogUtils.debug("RAPDU = {}", ByteUtils.byteArray2HexString(Arrays.copyOfRange(rspData, 3, rapduLen[0] + 3)));
            ret = 0;
        } else {
            ret = -1;
        }
        LogUtils.debug("before clear buffer");
        // Runs on every path once the send has succeeded, including a failed read or a rejected
        // reply.
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
        LogUtils.debug("after clear buffer");
        return ret;
    }
}
