package com.dorvovan.external.comm;

import com.dorvovan.external.protocol.ElecSignFrameData;

/**
 * Reads signature pad frames (see {@link ElecSignFrameData}) from a link and delivers each to the
 * registered {@link ElecSignObserver}s off the reading thread. Frames with a bad etx or lrc are
 * skipped.
 */
public class ElecSignSubject extends FrameSubject<ElecSignFrameData, ElecSignObserver> {

    public ElecSignSubject(CommInterface commInterface) {
        super(commInterface, "elec-sign");
    }

    @Override
    protected void deliver(ElecSignObserver observer, ElecSignFrameData frame) {
        observer.notifyMessage(frame);
    }

    @Override
    protected ElecSignFrameData nextFrame() {
        while (true) {
            int start = 0;
            while (start < pendingLength() && pendingAt(start) != 0x02) {
                start++;
            }
            consume(start);
            if (pendingLength() < 4) {
                return null;
            }
            int dataLen = (pendingAt(2) << 8) | pendingAt(3);
            int total = 4 + dataLen + 2;
            if (pendingLength() < total) {
                return null;
            }
            int lrc = 0;
            for (int i = 1; i < total - 1; i++) {
                lrc ^= pendingAt(i);
            }
            if (pendingAt(total - 2) != 0x03 || lrc != pendingAt(total - 1)) {
                consume(1);
                continue;
            }
            ElecSignFrameData frame = new ElecSignFrameData();
            frame.commandId = (byte) pendingAt(1);
            frame.data = dataLen == 0 ? null : pendingRange(4, 4 + dataLen);
            consume(total);
            return frame;
        }
    }
}
