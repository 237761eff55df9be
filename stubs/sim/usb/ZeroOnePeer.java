/*
 * Stand-in for the firmware side of the 0x01/0x03 frame protocol of the external PIN pad, number
 * keypad and reader (simulated): 01 12 cmd len data 03 sum, 01 15 cmd len(2) data 03 sum, and
 * control frames 01 13 cmd sum; sum is the low byte of the sum of the bytes before it. Extra
 * leading 0x01 bytes and damaged frames are skipped. ack is 01 13 20 34, the error frame 01 13 2F.
 */
package sim.usb;

import java.util.Arrays;

public abstract class ZeroOnePeer extends UsbPeer {

    private byte[] mRx = new byte[0];

    protected ZeroOnePeer(String product, int vendorId, int productId) {
        super(product, vendorId, productId, true);
    }

    /** One frame from the host; data is null for a control frame. */
    protected abstract void onFrame(int frameId, int cmd, byte[] data);

    @Override
    protected void onHostBytes(byte[] bytes) {
        byte[] rx = Arrays.copyOf(mRx, mRx.length + bytes.length);
        System.arraycopy(bytes, 0, rx, mRx.length, bytes.length);
        int pos = 0;
        while (pos < rx.length) {
            if (rx[pos] != 0x01) {
                pos++;
                continue;
            }
            if (pos + 1 >= rx.length) {
                break;
            }
            int fid = rx[pos + 1] & 0xFF;
            int head = fid == 0x15 ? 5 : 4;
            if (fid != 0x12 && fid != 0x13 && fid != 0x15) {
                pos++;
                continue;
            }
            if (pos + head > rx.length) {
                break;
            }
            if (fid == 0x13) {
                if (((0x01 + 0x13 + (rx[pos + 2] & 0xFF)) & 0xFF) == (rx[pos + 3] & 0xFF)) {
                    onFrame(fid, rx[pos + 2] & 0xFF, null);
                    pos += 4;
                } else {
                    pos++;
                }
                continue;
            }
            int len = fid == 0x15 ? ((rx[pos + 3] & 0xFF) << 8) | (rx[pos + 4] & 0xFF) : rx[pos + 3] & 0xFF;
            int total = head + len + 2;
            if (pos + total > rx.length) {
                break;
            }
            int sum = 0;
            for (int i = pos; i < pos + total - 1; i++) {
                sum += rx[i] & 0xFF;
            }
            if (rx[pos + total - 2] != 0x03 || (sum & 0xFF) != (rx[pos + total - 1] & 0xFF)) {
                pos++;
                continue;
            }
            onFrame(fid, rx[pos + 2] & 0xFF, Arrays.copyOfRange(rx, pos + head, pos + head + len));
            pos += total;
        }
        mRx = Arrays.copyOfRange(rx, pos, rx.length);
    }

    protected void ack() {
        control(0x20);
    }

    protected void error() {
        control(0x2F);
    }

    protected void control(int cmd) {
        send(new byte[]{0x01, 0x13, (byte) cmd, (byte) (0x01 + 0x13 + cmd)});
    }

    /** Sends a data frame, 0x12 when data fits a one-byte length, else 0x15. */
    protected void reply(int cmd, byte... data) {
        reply(data.length <= 0xFF ? 0x12 : 0x15, cmd, data);
    }

    protected void reply(int frameId, int cmd, byte[] data) {
        int head = frameId == 0x15 ? 5 : 4;
        byte[] out = new byte[head + data.length + 2];
        out[0] = 0x01;
        out[1] = (byte) frameId;
        out[2] = (byte) cmd;
        if (frameId == 0x15) {
            out[3] = (byte) (data.length >> 8);
            out[4] = (byte) data.length;
        } else {
            out[3] = (byte) data.length;
        }
        System.arraycopy(data, 0, out, head, data.length);
        out[out.length - 2] = 0x03;
        int sum = 0;
        for (int i = 0; i < out.length - 1; i++) {
            sum += out[i] & 0xFF;
        }
        out[out.length - 1] = (byte) sum;
        send(out);
    }

    protected static byte[] concat(byte[]... parts) {
        int n = 0;
        for (byte[] p : parts) {
            n += p.length;
        }
        byte[] out = new byte[n];
        int i = 0;
        for (byte[] p : parts) {
            System.arraycopy(p, 0, out, i, p.length);
            i += p.length;
        }
        return out;
    }

    protected static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = (byte) values[i];
        }
        return out;
    }

    protected static boolean startsWith(byte[] data, byte[] prefix) {
        return data != null && data.length >= prefix.length
                && Arrays.equals(Arrays.copyOf(data, prefix.length), prefix);
    }
}
