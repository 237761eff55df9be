/*
 * Stand-in for the external signature pad (a device, simulated), USB 294A:3101, CDC-ACM. Frames:
 * 02 cmd len(2) data 03 lrc, lrc the XOR of cmd..03. D0 (wake) is answered by E0; A2 code shows
 * the code and waits for the signature, answered by B2 00 len(2) image when the user signs or by
 * C2 when the user refuses; A3 ends signing, answered by B3.
 *
 * Host-facing members: sign(image), refuse(), shownCode(), isSigning().
 */
package sim.usb;

import com.obmelio.ddiinterface.sim.SimCipher;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class ElecSignPeer extends UsbPeer {

    private byte[] mRx = new byte[0];
    private volatile String mCode;
    private volatile boolean mSigning;

    public ElecSignPeer() {
        super("signature pad", 0x294A, 0x3101, true);
    }

    public void sign(final byte[] image) {
        onDevice(() -> {
            if (mSigning) {
                mSigning = false;
                send(frame(0xB2, SimCipher.concat(new byte[]{0x00, (byte) (image.length >> 8), (byte) image.length}, image)));
            }
        });
    }

    public void refuse() {
        onDevice(() -> {
            if (mSigning) {
                mSigning = false;
                send(frame(0xC2, new byte[0]));
            }
        });
    }

    public String shownCode() {
        return mCode;
    }

    public boolean isSigning() {
        return mSigning;
    }

    @Override
    protected void onHostBytes(byte[] bytes) {
        byte[] rx = SimCipher.concat(mRx, bytes);
        int pos = 0;
        while (pos < rx.length) {
            if (rx[pos] != 0x02) {
                pos++;
                continue;
            }
            if (pos + 4 > rx.length) {
                break;
            }
            int len = ((rx[pos + 2] & 0xFF) << 8) | (rx[pos + 3] & 0xFF);
            int total = 4 + len + 2;
            if (pos + total > rx.length) {
                break;
            }
            int lrc = 0;
            for (int i = pos + 1; i < pos + total - 1; i++) {
                lrc ^= rx[i] & 0xFF;
            }
            if (rx[pos + total - 2] != 0x03 || lrc != (rx[pos + total - 1] & 0xFF)) {
                pos++;
                continue;
            }
            onFrame(rx[pos + 1] & 0xFF, Arrays.copyOfRange(rx, pos + 4, pos + 4 + len));
            pos += total;
        }
        mRx = Arrays.copyOfRange(rx, pos, rx.length);
    }

    private void onFrame(int cmd, byte[] data) {
        switch (cmd) {
            case 0xD0:
                send(frame(0xE0, new byte[]{0x00}));
                break;
            case 0xA2:
                mCode = new String(data, StandardCharsets.US_ASCII);
                mSigning = true;
                break;
            case 0xA3:
                mSigning = false;
                send(frame(0xB3, new byte[]{0x00}));
                break;
            default:
                break;
        }
    }

    private static byte[] frame(int cmd, byte[] data) {
        byte[] out = new byte[4 + data.length + 2];
        out[0] = 0x02;
        out[1] = (byte) cmd;
        out[2] = (byte) (data.length >> 8);
        out[3] = (byte) data.length;
        System.arraycopy(data, 0, out, 4, data.length);
        out[out.length - 2] = 0x03;
        int lrc = 0;
        for (int i = 1; i < out.length - 1; i++) {
            lrc ^= out[i] & 0xFF;
        }
        out[out.length - 1] = (byte) lrc;
        return out;
    }
}
