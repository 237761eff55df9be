/*
 * Stand-in for the external USB card reader with a code scanner and an ID card module (a device,
 * simulated), USB 294A:B601, CDC-ACM, speaking 0x01/0x03 frames (see ZeroOnePeer). Every 0x12/0x15
 * command is acked, then answered by a data frame of the same cmd; a refused command is answered
 * by an F3 frame (sub-command, 01).
 * - 12/DB 40 03 flags: power on; a progress frame 40 00, then, once a card is in the field,
 *   46 00 uidLen uid. 41: activate, 41 00 ATS. 43: power off, 43 00. 69 b y g r: LEDs, 69 00.
 * - 15/DB 42 00 apdu: 42 00 00 + the card's answer. The card answers SELECT by name (FCI 6F 84 AID,
 *   or 6A82), GET CHALLENGE (random + 9000), and anything else with 6D00.
 * - 15/DC 01 10 10 12 01 n: n beeps, 01 10 10 12 00.
 * - 15/DC 01 17 00 60 00 02 1B 31|30: scanning on|off, 01 17 00 60 00 01 06; a code seen while
 *   scanning is sent as 01 17 00 60 len(2) code.
 * - 15/DC 01 12 00 03 00 04 ms(4): ID card search, 01 12 00 03 00 01 00 once an ID card is there.
 * - 15/DC 01 12 00 05 00 01 00: ID card read, 01 12 00 05 len(2) record (00 01 01 without a card).
 * - 13/8C: cancel (ends a pending power on, search and scan), acked.
 *
 * Host-facing members: tapCard(uid, ats, aids...), removeCard(), placeIdCard(record),
 * showCode(text), leds(), beeps(), isPowered(), isScanning().
 */
package sim.usb;

import com.obmelio.ddiinterface.sim.SimCipher;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

public class ReaderPeer extends ZeroOnePeer {

    private static final byte[] SCAN = bytes(0x01, 0x17, 0x00, 0x60);
    private static final byte[] SEARCH = bytes(0x01, 0x12, 0x00, 0x03);
    private static final byte[] READ = bytes(0x01, 0x12, 0x00, 0x05);
    private static final byte[] BEEP = bytes(0x01, 0x10, 0x10, 0x12, 0x01);

    private final SecureRandom mRandom = new SecureRandom();
    private byte[] mUid;
    private byte[] mAts;
    private byte[][] mAids;
    private byte[] mIdRecord;
    private volatile boolean mPowered;
    private boolean mPendingPowerOn;
    private boolean mPendingSearch;
    private volatile boolean mScanning;
    private final byte[] mLeds = new byte[4];
    private volatile int mBeeps;

    public ReaderPeer() {
        super("card reader", 0x294A, 0xB601);
    }

    public void tapCard(final byte[] uid, final byte[] ats, final String... aidsHex) {
        onDevice(() -> {
            mUid = uid;
            mAts = ats;
            mAids = new byte[aidsHex.length][];
            for (int i = 0; i < aidsHex.length; i++) {
                mAids[i] = SimCipher.hex(aidsHex[i]);
            }
            if (mPendingPowerOn) {
                mPendingPowerOn = false;
                powerOn();
            }
        });
    }

    public void removeCard() {
        onDevice(() -> {
            mUid = null;
            mPowered = false;
        });
    }

    public void placeIdCard(final byte[] record) {
        onDevice(() -> {
            mIdRecord = record;
            if (mPendingSearch) {
                mPendingSearch = false;
                reply(0x15, 0xDC, concat(SEARCH, bytes(0x00, 0x01, 0x00)));
            }
        });
    }

    public void showCode(final String text) {
        onDevice(() -> {
            if (mScanning) {
                byte[] code = text.getBytes(StandardCharsets.UTF_8);
                reply(0x15, 0xDC, concat(SCAN, bytes(code.length >> 8, code.length), code));
            }
        });
    }

    public byte[] leds() {
        synchronized (mLeds) {
            return mLeds.clone();
        }
    }

    public int beeps() {
        return mBeeps;
    }

    public boolean isScanning() {
        return mScanning;
    }

    public boolean isPowered() {
        return mPowered;
    }

    @Override
    protected void onFrame(int frameId, int cmd, byte[] d) {
        if (frameId == 0x13) {
            if (cmd == 0x8C) {
                mPendingPowerOn = false;
                mPendingSearch = false;
                mScanning = false;
                ack();
            } else {
                error();
            }
            return;
        }
        if (d == null || d.length == 0 || (cmd != 0xDB && cmd != 0xDC)) {
            error();
            return;
        }
        ack();
        if (cmd == 0xDB) {
            switch (d[0]) {
                case 0x40:
                    reply(0xDB, bytes(0x40, 0x00));
                    if (mUid != null) {
                        powerOn();
                    } else {
                        mPendingPowerOn = true;
                    }
                    break;
                case 0x41:
                    if (mPowered) {
                        reply(0xDB, concat(bytes(0x41, 0x00), mAts));
                    } else {
                        reply(0xF3, bytes(0x41, 0x01));
                    }
                    break;
                case 0x42:
                    if (mPowered && d.length > 2) {
                        reply(0xDB, concat(bytes(0x42, 0x00, 0x00), apdu(Arrays.copyOfRange(d, 2, d.length))));
                    } else {
                        reply(0xF3, bytes(0x42, 0x01));
                    }
                    break;
                case 0x43:
                    mPowered = false;
                    reply(0xDB, bytes(0x43, 0x00));
                    break;
                case 0x69:
                    synchronized (mLeds) {
                        System.arraycopy(d, 1, mLeds, 0, 4);
                    }
                    reply(0xDB, bytes(0x69, 0x00));
                    break;
                default:
                    reply(0xF3, bytes(d[0], 0x01));
            }
        } else if (startsWith(d, BEEP) && d.length > 5) {
            mBeeps += d[5];
            reply(0x15, 0xDC, bytes(0x01, 0x10, 0x10, 0x12, 0x00));
        } else if (startsWith(d, SCAN) && d.length == 8) {
            mScanning = d[7] == 0x31;
            reply(0x15, 0xDC, concat(SCAN, bytes(0x00, 0x01, 0x06)));
        } else if (startsWith(d, SEARCH)) {
            if (mIdRecord != null) {
                reply(0x15, 0xDC, concat(SEARCH, bytes(0x00, 0x01, 0x00)));
            } else {
                mPendingSearch = true;
            }
        } else if (startsWith(d, READ)) {
            if (mIdRecord != null) {
                reply(0x15, 0xDC, concat(READ, bytes(mIdRecord.length >> 8, mIdRecord.length), mIdRecord));
            } else {
                reply(0x15, 0xDC, concat(READ, bytes(0x00, 0x01, 0x01)));
            }
        } else {
            reply(0xF3, bytes(d[0], 0x01));
        }
    }

    private void powerOn() {
        mPowered = true;
        reply(0xDB, concat(bytes(0x46, 0x00, mUid.length), mUid));
    }

    private byte[] apdu(byte[] c) {
        if (c.length >= 5 && c[1] == (byte) 0xA4 && c[2] == 0x04) {
            byte[] aid = Arrays.copyOfRange(c, 5, Math.min(c.length, 5 + (c[4] & 0xFF)));
            for (byte[] known : mAids) {
                if (Arrays.equals(known, aid)) {
                    return concat(bytes(0x6F, aid.length + 2, 0x84, aid.length), aid, bytes(0x90, 0x00));
                }
            }
            return bytes(0x6A, 0x82);
        }
        if (c.length >= 5 && c[1] == (byte) 0x84) {
            byte[] challenge = new byte[c[4] == 0 ? 8 : c[4] & 0xFF];
            mRandom.nextBytes(challenge);
            return concat(challenge, bytes(0x90, 0x00));
        }
        return bytes(0x6D, 0x00);
    }
}
