package com.dorvovan.external.comm;

import com.dorvovan.external.protocol.FrameData;

/**
 * Reads 0x01/0x03 frames (see {@link FrameData}) from a link and delivers each to the registered
 * {@link ZeroOneObserver}s off the reading thread. Extra leading 0x01 bytes, unknown frame ids and
 * frames with a bad end byte or sum are skipped.
 */
public class ZeroOneSubject extends FrameSubject<FrameData, ZeroOneObserver> {

    public ZeroOneSubject(CommInterface commInterface) {
        super(commInterface, "zero-one");
    }

    /**
     * @param readTimeoutMs ms one read of the link may wait for data
     * @param pollDelayMs   ms to pause after a read that brought nothing
     */
    public void setDelayTimer(int readTimeoutMs, int pollDelayMs) {
        setTimers(readTimeoutMs, pollDelayMs);
    }

    @Override
    protected void deliver(ZeroOneObserver observer, FrameData frame) {
        observer.notifyMessage(frame);
    }

    @Override
    protected FrameData nextFrame() {
        while (true) {
            int start = 0;
            while (start < pendingLength() && pendingAt(start) != 0x01) {
                start++;
            }
            consume(start);
            if (pendingLength() < 2) {
                return null;
            }
            int fid = pendingAt(1);
            int headLen;
            int dataLen;
            if (fid == 0x13) {
                if (pendingLength() < 4) {
                    return null;
                }
                if (((0x01 + 0x13 + pendingAt(2)) & 0xFF) != pendingAt(3)) {
                    consume(1);
                    continue;
                }
                FrameData frame = newFrame((byte) fid, (byte) pendingAt(2), null);
                consume(4);
                return frame;
            } else if (fid == 0x12) {
                headLen = 4;
                if (pendingLength() < headLen) {
                    return null;
                }
                dataLen = pendingAt(3);
            } else if (fid == 0x15) {
                headLen = 5;
                if (pendingLength() < headLen) {
                    return null;
                }
                dataLen = (pendingAt(3) << 8) | pendingAt(4);
            } else {
                // an extra leading 0x01, or not a frame start
                consume(1);
                continue;
            }
            int total = headLen + dataLen + 2;
            if (pendingLength() < total) {
                return null;
            }
            int sum = 0;
            for (int i = 0; i < total - 1; i++) {
                sum += pendingAt(i);
            }
            if (pendingAt(total - 2) != 0x03 || (sum & 0xFF) != pendingAt(total - 1)) {
                consume(1);
                continue;
            }
            FrameData frame = newFrame((byte) fid, (byte) pendingAt(2), pendingRange(headLen, headLen + dataLen));
            consume(total);
            return frame;
        }
    }

    private static FrameData newFrame(byte fid, byte cmd1, byte[] data) {
        FrameData frame = new FrameData();
        frame.frameId = fid;
        frame.cmd1 = cmd1;
        frame.data = data;
        frame.cmd2 = (data != null && data.length > 0) ? data[0] : 0;
        return frame;
    }
}
