package com.dorvovan.external.comm;

import com.dorvovan.common.LogUtils;
import com.dorvovan.external.protocol.ElecSignFrameData;

/**
 * Waits for signature pad frames from an {@link ElecSignSubject} and sends frames on the same link.
 */
public abstract class ElecSignObserver {

    private final CommInterface mCommInterface;

    public ElecSignObserver(CommInterface commInterface) {
        mCommInterface = commInterface;
    }

    /** Called on the subject's dispatch thread for every frame received while registered. */
    public abstract void notifyMessage(ElecSignFrameData msg);

    /**
     * Encodes frame as stx commandId len(2) data etx lrc and writes it to the link.
     *
     * @return the count of bytes written, -2 for a frame that can't be encoded, -1 on a link error
     */
    public int sendData(ElecSignFrameData frame) {
        if (frame == null || (frame.data != null && frame.data.length > 0xFFFF)) {
            return -2;
        }
        if (mCommInterface == null) {
            return -1;
        }
        int dataLen = frame.data == null ? 0 : frame.data.length;
        byte[] out = new byte[4 + dataLen + 2];
        out[0] = frame.stx;
        out[1] = frame.commandId;
        out[2] = (byte) (dataLen >> 8);
        out[3] = (byte) dataLen;
        if (dataLen > 0) {
            System.arraycopy(frame.data, 0, out, 4, dataLen);
        }
        out[4 + dataLen] = frame.etx;
        int lrc = 0;
        for (int i = 1; i < out.length - 1; i++) {
            lrc ^= out[i] & 0xFF;
        }
        out[out.length - 1] = (byte) lrc;
        int ret = mCommInterface.commWrite(out, out.length);
        if (ret < 0) {
            LogUtils.error("commWrite = {}", ret);
            return -1;
        }
        return ret;
    }
}
