package com.dorvovan.external.comm;

import com.dorvovan.common.LogUtils;
import com.dorvovan.external.protocol.FrameData;

/**
 * Waits for 0x01/0x03 frames from a {@link ZeroOneSubject} and sends frames on the same link.
 */
public abstract class ZeroOneObserver {

    private final CommInterface mCommInterface;

    public ZeroOneObserver(CommInterface commInterface) {
        mCommInterface = commInterface;
    }

    /** Called on the subject's dispatch thread for every frame received while registered. */
    public abstract void notifyMessage(FrameData msg);

    /**
     * Encodes frame (see {@link FrameData}) and writes it to the link.
     *
     * @return the count of bytes written, -2 for a frame that can't be encoded, -1 on a link error
     */
    public int sendData(FrameData frame) {
        byte[] bytes = encode(frame);
        if (bytes == null) {
            return -2;
        }
        if (mCommInterface == null) {
            return -1;
        }
        int ret = mCommInterface.commWrite(bytes, bytes.length);
        if (ret < 0) {
            LogUtils.error("commWrite = {}", ret);
            return -1;
        }
        return ret;
    }

    static byte[] encode(FrameData frame) {
        if (frame == null) {
            return null;
        }
        int dataLen = frame.data == null ? 0 : frame.data.length;
        byte[] out;
        int index = 0;
        if (frame.frameId == FrameData.FRAME_CONTROL) {
            out = new byte[4];
            out[index++] = frame.header;
            out[index++] = frame.frameId;
            out[index++] = frame.cmd1;
        } else if (frame.frameId == FrameData.FRAME_NORMAL && dataLen <= 0xFF) {
            out = new byte[4 + dataLen + 2];
            out[index++] = frame.header;
            out[index++] = frame.frameId;
            out[index++] = frame.cmd1;
            out[index++] = (byte) dataLen;
        } else if (frame.frameId == FrameData.FRAME_LONG && dataLen <= 0xFFFF) {
            out = new byte[5 + dataLen + 2];
            out[index++] = frame.header;
            out[index++] = frame.frameId;
            out[index++] = frame.cmd1;
            out[index++] = (byte) (dataLen >> 8);
            out[index++] = (byte) dataLen;
        } else {
            LogUtils.error("frame {} with {} data bytes can't be sent", frame.frameId, dataLen);
            return null;
        }
        if (frame.frameId != FrameData.FRAME_CONTROL) {
            if (dataLen > 0) {
                System.arraycopy(frame.data, 0, out, index, dataLen);
                index += dataLen;
            }
            out[index++] = frame.end;
        }
        int sum = 0;
        for (int i = 0; i < index; i++) {
            sum += out[i] & 0xFF;
        }
        out[index] = (byte) sum;
        return out;
    }
}
