/*
 * Stand-in for the external number keypad with a display (a device, simulated), USB 294A:8B01,
 * CDC-ACM, speaking 0x01/0x03 frames (see ZeroOnePeer). Commands are 15/DC 01 20 00 op ..., each
 * acked: op 01 line (FF all) clears; 02 line col align text (GB2312) shows a line; 05 brightness
 * tone sets the backlight and the key tone; 07 flags bars sets the icons (flags 01 wifi, 02 gprs,
 * FF both); 04 asks for the version, answered after the ack by 15/DC 01 20 00 04 + 4 version
 * bytes. A key pressed is sent as 15/DC 01 21 00 key.
 *
 * Host-facing members: press(key), line(n) (1-based), brightness(), keyTone(), icons(),
 * signalBars(), VERSION.
 */
package sim.usb;

import java.nio.charset.Charset;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NumberPeer extends ZeroOnePeer {

    public static final byte[] VERSION = {1, 0, 2, 7};

    private final Map<Integer, String> mLines = new ConcurrentHashMap<>();
    private volatile int mBrightness;
    private volatile boolean mKeyTone;
    private volatile int mIcons;
    private volatile int mSignalBars;

    public NumberPeer() {
        super("number keypad", 0x294A, 0x8B01);
    }

    public void press(final byte key) {
        onDevice(() -> reply(0x15, 0xDC, bytes(0x01, 0x21, 0x00, key)));
    }

    public String line(int n) {
        return mLines.get(n);
    }

    public int brightness() {
        return mBrightness;
    }

    public boolean keyTone() {
        return mKeyTone;
    }

    public int icons() {
        return mIcons;
    }

    public int signalBars() {
        return mSignalBars;
    }

    @Override
    protected void onFrame(int frameId, int cmd, byte[] d) {
        if (cmd != 0xDC || d == null || d.length < 4 || !startsWith(d, bytes(0x01, 0x20, 0x00))) {
            error();
            return;
        }
        switch (d[3]) {
            case 0x01:
                if ((d[4] & 0xFF) == 0xFF) {
                    mLines.clear();
                } else {
                    mLines.remove((d[4] & 0xFF) + 1);
                }
                ack();
                break;
            case 0x02:
                mLines.put((d[4] & 0xFF) + 1, new String(d, 7, d.length - 7, Charset.forName("GB2312")));
                ack();
                break;
            case 0x04:
                ack();
                reply(0x15, 0xDC, concat(bytes(0x01, 0x20, 0x00, 0x04), VERSION));
                break;
            case 0x05:
                mBrightness = d[4] & 0xFF;
                mKeyTone = d[5] == 0x01;
                ack();
                break;
            case 0x07:
                mIcons = d[4] & 0xFF;
                mSignalBars = d[5] & 0xFF;
                ack();
                break;
            default:
                error();
        }
    }
}
