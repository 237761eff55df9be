/*
 * Stand-in for the external USB PIN pad (a device, simulated), model "4202SCPU", USB 294A:8A01,
 * CDC-ACM, speaking 0x01/0x03 frames (see ZeroOnePeer). It keeps master and work keys in memory
 * and does real DES/3DES and SM4 with them (the ciphers, MACs and PIN fields of the simulated
 * terminal's key store: SimCipher, SimPinBlock). Every 0x12/0x15 command is
 * acked, then answered with a data frame of the same cmd whose first byte is a status (00 OK,
 * 01 unknown command, 02 bad parameter, 03 no such key, 04 key of another algorithm, 05 PIN length).
 * - 13/AF: the model name, at once (no ack). 13/8C: ends a PIN entry, answered by 13/8C.
 * - 12/DB 04: 04 00 SN(11). 12/DB A0 line col 00 backlight text 00: shows text; A0 00.
 * - 12/DD 90 alg idx len key: master key (alg 0 DES, 1 3DES, 3 SM4).
 * - 12/DD 91 alg mk wk mode len 00 ivLen iv key: work key, sent encrypted under master key mk (ECB).
 * - 12/DD 92|96 flag idx alg len(2) pad data: encrypts by master (flag 0) or work key (flag 1),
 *   92 DES/3DES, 96 SM4, ECB, zero-padded; 00 + result.
 * - 12/DD 93|97 00 idx dst alg len(2) pad data: decrypts a key by master key idx into master key
 *   dst; 93|97 01 idx alg len(2) pad data: decrypts data by work key idx; 00 + result.
 * - 12/DD 21 model wk 01 00 data: DES by work key (model bit 7 encrypt, bit 0 DES, bit 1 3DES).
 * - 12/DD A6 wk mode len(2) randLen rand data: MAC by work key, mode 00 ANSI X9.19, 01 ANSI X9.9
 *   (CBC over the whole key), IV = rand; 00 + MAC(8). 12/DD A7 len(2): 00 + random bytes.
 * - 12/DD A5 alg 00 wk min max tmo 01 01 panLen pan: SM4 PIN entry; when entered:
 *   00 10 + 16-byte block (PIN field 0L PIN F.. XOR 0000 + 12 PAN digits, zero-filled), SM4 by wk.
 * - 12/E9 wk 00 panBlock(8) 01 min max: DES PIN entry; when entered: E5 frame 01 + ISO 9564
 *   format 0 block encrypted by wk; a PIN of the wrong length gives E4.
 *
 * Host-facing members: enterPin(digits) (typed and confirmed on the pad), isWaitingPin(),
 * display(line) (text shown on a line, 1-based), SN.
 */
package sim.usb;

import com.obmelio.ddiinterface.sim.SimCipher;
import com.obmelio.ddiinterface.sim.SimPinBlock;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PinPadPeer extends ZeroOnePeer {

    public static final String SN = "PP260100017";
    private static final String MODEL = "4202SCPU";
    private static final int ALG_DES = 0;
    private static final int ALG_3DES = 1;
    private static final int ALG_SM4 = 3;

    private static final class Key {
        final int alg;
        final byte[] value;

        Key(int alg, byte[] value) {
            this.alg = alg;
            this.value = value;
        }
    }

    private final Map<Integer, Key> mMasterKeys = new ConcurrentHashMap<>();
    private final Map<Integer, Key> mWorkKeys = new ConcurrentHashMap<>();
    private final Map<Integer, String> mLines = new ConcurrentHashMap<>();
    private final SecureRandom mRandom = new SecureRandom();
    /** the PIN entry under way: its command (0xE9 or 0xA5) and request data, or null */
    private volatile byte[] mPinRequest;
    private int mPinCmd;

    public PinPadPeer() {
        super("PIN pad", 0x294A, 0x8A01);
    }

    public String display(int line) {
        return mLines.get(line);
    }

    public boolean isWaitingPin() {
        return mPinRequest != null;
    }

    public void enterPin(final String digits) {
        onDevice(() -> finishPin(digits));
    }

    @Override
    protected void onFrame(int frameId, int cmd, byte[] data) {
        if (frameId == 0x13) {
            if (cmd == 0xAF) {
                reply(0xAF, MODEL.getBytes(StandardCharsets.US_ASCII));
            } else if (cmd == 0x8C) {
                mPinRequest = null;
                control(0x8C);
            } else {
                error();
            }
            return;
        }
        if (data == null || data.length == 0 || (cmd != 0xDB && cmd != 0xDD && cmd != 0xE9)) {
            error();
            return;
        }
        ack();
        if (cmd == 0xDB) {
            if (data[0] == 0x04) {
                reply(0xDB, concat(bytes(0x04, 0x00), SN.getBytes(StandardCharsets.US_ASCII)));
            } else if ((data[0] & 0xFF) == 0xA0 && data.length >= 6) {
                mLines.put((data[1] & 0xFF) + 1, new String(data, 5, data.length - 6, StandardCharsets.US_ASCII));
                reply(0xDB, bytes(0xA0, 0x00));
            } else {
                reply(0xDB, bytes(data[0], 0x01));
            }
        } else if (cmd == 0xE9) {
            mPinCmd = 0xE9;
            mPinRequest = data;
        } else {
            byte[] out = keyCommand(data);
            if (out != null) {
                reply(0xDD, out);
            }
        }
    }

    /** @return status and result of a 12/DD command, or null when the answer comes later */
    private byte[] keyCommand(byte[] d) {
        try {
            int op = d[0] & 0xFF;
            switch (op) {
                case 0x90: {
                    int alg = d[1];
                    byte[] key = Arrays.copyOfRange(d, 4, 4 + (d[3] & 0xFF));
                    if (!fits(alg, key.length)) {
                        return bytes(0x02);
                    }
                    mMasterKeys.put(d[2] & 0xFF, new Key(alg, key));
                    return bytes(0x00);
                }
                case 0x91: {
                    Key mk = mMasterKeys.get(d[2] & 0xFF);
                    if (mk == null) {
                        return bytes(0x03);
                    }
                    int len = d[5] & 0xFF;
                    int ivLen = d[7] & 0xFF;
                    byte[] enc = Arrays.copyOfRange(d, 8 + ivLen, 8 + ivLen + len);
                    if (!fits(d[1], len) || len % block(mk.alg) != 0) {
                        return bytes(0x02);
                    }
                    mWorkKeys.put(d[3] & 0xFF, new Key(d[1], crypt(mk, enc, false)));
                    return bytes(0x00);
                }
                case 0x92:
                case 0x93:
                case 0x96:
                case 0x97: {
                    boolean encrypt = op == 0x92 || op == 0x96;
                    boolean sm4 = op >= 0x96;
                    boolean byMaster = d[1] == 0;
                    boolean intoMaster = !encrypt && byMaster;
                    int at = intoMaster ? 5 : 4;
                    Key key = (byMaster ? mMasterKeys : mWorkKeys).get(d[2] & 0xFF);
                    if (key == null) {
                        return bytes(0x03);
                    }
                    if ((key.alg == ALG_SM4) != sm4) {
                        return bytes(0x04);
                    }
                    int len = ((d[at] & 0xFF) << 8) | (d[at + 1] & 0xFF);
                    byte[] in = SimCipher.zeroPad(Arrays.copyOfRange(d, at + 3, at + 3 + len), block(key.alg));
                    byte[] out = crypt(key, in, encrypt);
                    if (intoMaster) {
                        if (!fits(sm4 ? ALG_SM4 : (len == 8 ? ALG_DES : ALG_3DES), len)) {
                            return bytes(0x02);
                        }
                        mMasterKeys.put(d[3] & 0xFF, new Key(sm4 ? ALG_SM4 : (len == 8 ? ALG_DES : ALG_3DES),
                                Arrays.copyOf(out, len)));
                        return bytes(0x00);
                    }
                    return concat(bytes(0x00), out);
                }
                case 0x21: {
                    Key key = mWorkKeys.get(d[2] & 0xFF);
                    if (key == null) {
                        return bytes(0x03);
                    }
                    if (key.alg == ALG_SM4) {
                        return bytes(0x04);
                    }
                    int model = d[1] & 0xFF;
                    Key use = key;
                    if ((model & 0x01) != 0) {
                        use = new Key(ALG_DES, Arrays.copyOf(key.value, 8));
                    }
                    byte[] in = SimCipher.zeroPad(Arrays.copyOfRange(d, 5, d.length), 8);
                    return concat(bytes(0x00), crypt(use, in, (model & 0x80) != 0));
                }
                case 0xA6: {
                    Key key = mWorkKeys.get(d[1] & 0xFF);
                    if (key == null) {
                        return bytes(0x03);
                    }
                    if (key.alg == ALG_SM4) {
                        return bytes(0x04);
                    }
                    int len = ((d[3] & 0xFF) << 8) | (d[4] & 0xFF);
                    int randLen = d[5] & 0xFF;
                    byte[] iv = Arrays.copyOf(Arrays.copyOfRange(d, 6, 6 + randLen), 8);
                    byte[] data = SimCipher.zeroPad(Arrays.copyOfRange(d, 6 + randLen, 6 + randLen + len), 8);
                    return concat(bytes(0x00), mac(key, d[2] == 0, iv, data));
                }
                case 0xA7: {
                    byte[] random = new byte[((d[1] & 0xFF) << 8) | (d[2] & 0xFF)];
                    mRandom.nextBytes(random);
                    return concat(bytes(0x00), random);
                }
                case 0xA5:
                    mPinCmd = 0xA5;
                    mPinRequest = d;
                    return null;
                default:
                    return bytes(0x01);
            }
        } catch (ArrayIndexOutOfBoundsException | IllegalArgumentException e) {
            return bytes(0x02);
        }
    }

    private void finishPin(String pin) {
        byte[] req = mPinRequest;
        if (req == null) {
            return;
        }
        mPinRequest = null;
        if (mPinCmd == 0xE9) {
            Key key = mWorkKeys.get(req[0] & 0xFF);
            int min = req[11];
            int max = req[12];
            if (key == null || key.alg == ALG_SM4 || pin.length() < min || pin.length() > max) {
                reply(0xE4, bytes(0x05));
                return;
            }
            byte[] block = SimCipher.xor(SimPinBlock.pinField(0, pin, 8), Arrays.copyOfRange(req, 2, 10));
            reply(0xE5, concat(bytes(0x01), crypt(key, block, true)));
        } else {
            Key key = mWorkKeys.get(req[3] & 0xFF);
            if (key == null || key.alg != ALG_SM4) {
                reply(0xDD, bytes(0x03));
                return;
            }
            if (pin.length() < req[4] || pin.length() > req[5]) {
                reply(0xDD, bytes(0x05));
                return;
            }
            String pan = new String(req, 10, req[9] & 0xFF, StandardCharsets.US_ASCII);
            byte[] panField = new byte[16];
            if (pan.length() >= 13) {
                String digits = pan.substring(pan.length() - 13, pan.length() - 1);
                for (int i = 0; i < 6; i++) {
                    panField[2 + i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
                }
            }
            byte[] block = crypt(key, SimCipher.xor(SimPinBlock.pinField(0, pin, 16), panField), true);
            reply(0xDD, concat(bytes(0x00, 0x10), block));
        }
    }

    private static boolean fits(int alg, int len) {
        return (alg == ALG_DES && len == 8) || (alg == ALG_3DES && (len == 16 || len == 24))
                || (alg == ALG_SM4 && len == 16);
    }

    private static int block(int alg) {
        return alg == ALG_SM4 ? 16 : 8;
    }

    /** ECB over whole blocks. */
    private static byte[] crypt(Key key, byte[] data, boolean encrypt) {
        return orBad(SimCipher.crypt(family(key), key.value, encrypt, false, null, data));
    }

    /** X9.19: CBC by the left key half, the last block by the whole key; X9.9: CBC by the whole key. */
    private static byte[] mac(Key key, boolean x919, byte[] iv, byte[] data) {
        return orBad(x919 ? SimCipher.x919(key.value, iv, data) : SimCipher.cbcMac(family(key), key.value, iv, data));
    }

    private static int family(Key key) {
        return key.alg == ALG_SM4 ? SimCipher.FAMILY_SM4 : SimCipher.FAMILY_DES;
    }

    private static byte[] orBad(byte[] r) {
        if (r == null) {
            throw new IllegalArgumentException("key or data does not fit");
        }
        return r;
    }
}
