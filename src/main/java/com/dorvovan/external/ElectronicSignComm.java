package com.dorvovan.external;

import com.dorvovan.external.comm.CommInterface;

import java.io.ByteArrayOutputStream;

/**
 * Frame layer of the signature capture on the external pad. Its frames are delimited by 02 and 03
 * (as the tree's signature frames are: stx 02, etx 03, command id, data); the tree is silent on
 * the rest, so this layer chooses {@code 02 CMD LEN_HI LEN_LO DATA 03 LRC}, LRC being the XOR of
 * the bytes from CMD through 03. The pad answers a command with a frame whose command id is the
 * expected response id (D0 -> E0, A2 -> B2, A3 -> B3); 0xC2 means the signer cancelled (-6).
 * Timeouts are in seconds. Every send opens the link first.
 */
public class ElectronicSignComm extends FrameLink {

    private static final byte STX = 0x02;
    private static final byte ETX = 0x03;
    private static final byte CMD_SIGN_CANCEL = (byte) 0xC2;

    public ElectronicSignComm(CommInterface commInterface) {
        super(commInterface);
    }

    /**
     * Sends cmd with data and waits up to timeoutSec seconds for respCmd; its data goes into out
     * (may be null). Returns 0, -1 on a link error, -3 on timeout, -6 if cancelled.
     */
    public int dealFrameData(byte cmd, byte[] data, byte respCmd, byte[] out, int timeoutSec) {
        int ret = writeFrame(encode(cmd, data));
        if (ret != 0) {
            return ret;
        }
        Frame[] got = new Frame[1];
        ret = waitFrame(responseFilter(respCmd), timeoutSec * 1000L, got);
        if (ret < 0) {
            return ret;
        }
        if (out != null) {
            System.arraycopy(got[0].data, 0, out, 0, Math.min(out.length, got[0].data.length));
        }
        return 0;
    }

    /**
     * Sends cmd with data and returns 0 once it is out; respCmd's data comes to the listener on
     * another thread within timeoutSec seconds (0: no limit), else -3; a cancel gives -6.
     */
    public int dealFrameData(byte cmd, byte[] data, byte respCmd, OnFrameListener listener, int timeoutSec) {
        int ret = writeFrame(encode(cmd, data));
        if (ret != 0) {
            return ret;
        }
        if (listener != null) {
            waitAsync(responseFilter(respCmd), timeoutSec * 1000L, listener);
        }
        return 0;
    }

    private static FrameFilter responseFilter(final byte respCmd) {
        return new FrameFilter() {
            @Override
            public int accept(Frame f) {
                if (f.cmd == respCmd) {
                    return 1;
                }
                return f.cmd == CMD_SIGN_CANCEL ? RET_CANCEL : 0;
            }
        };
    }

    static byte[] encode(byte cmd, byte[] data) {
        int len = data == null ? 0 : data.length;
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(STX);
        o.write(cmd);
        o.write(len >> 8);
        o.write(len);
        if (len > 0) {
            o.write(data, 0, len);
        }
        o.write(ETX);
        byte[] f = o.toByteArray();
        byte lrc = 0;
        for (int i = 1; i < f.length; i++) {
            lrc ^= f[i];
        }
        o.write(lrc);
        return o.toByteArray();
    }

    @Override
    ParseResult parse(byte[] buf, int len) {
        int i = 0;
        while (i < len && buf[i] != STX) {
            i++;
        }
        if (i > 0) {
            return new ParseResult(i, null);
        }
        if (len < 4) {
            return new ParseResult(0, null);
        }
        int dataLen = ((buf[2] & 0xFF) << 8) | (buf[3] & 0xFF);
        if (len < 6 + dataLen) {
            return new ParseResult(0, null);
        }
        byte lrc = 0;
        for (int k = 1; k < 5 + dataLen; k++) {
            lrc ^= buf[k];
        }
        if (buf[4 + dataLen] != ETX || buf[5 + dataLen] != lrc) {
            return new ParseResult(1, null);
        }
        return new ParseResult(6 + dataLen, new Frame((byte) 0, buf[1], java.util.Arrays.copyOfRange(buf, 4, 4 + dataLen)));
    }
}
