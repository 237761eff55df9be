/*
 * Stand-in for an NFC reader (another device, e.g. a phone) that the host holds to the terminal
 * while the terminal emulates a tag, and for the driver's listen mode that serves it.
 * Driver side (DdiCards): configure(lParam, lplen) takes the listen-mode configuration (flag,
 * 10-byte NFCID1 slot and its length, SENS_RES, SEL_RES, 15-byte historical bytes slot and its
 * length, 47 reserved bytes, then optionally a two-byte length and the tag data the driver serves
 * by itself); listen() starts the emulation, stop() ends it; status() is 20 (Type 2) or 21 (Type 4,
 * SEL_RES bit 0x20) while a reader is held, else 1; getCmd hands the reader's next command (-2 when
 * none waits; a Type 2 frame comes with its CRC_A) and setResponse takes the answer. With tag data configured the driver answers the
 * reader itself: Type 2 READ 30 (16 bytes from the block, wrapping) and HLTA 50 00; Type 4 SELECT
 * of the NDEF application and of the CC (E103) and NDEF files, and READ BINARY.
 * Host-facing: holdToReadNdef() (the reader reads the tag's NDEF message: Type 2 CC and TLV, or
 * Type 4 application, CC and NDEF file), holdWithCommands(cmds...) (sends them in turn, each
 * after the previous answer), takeAway(), isDone(), ndefMessage(), answers(), uidSeen().
 */
package com.obmelio.ddiinterface.sim;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class SimNfcReader {

    private static final byte[] NDEF_AID = {(byte) 0xD2, 0x76, 0x00, 0x00, (byte) 0x85, 0x01, 0x01};
    private static final byte[] OK = {(byte) 0x90, 0x00};

    // listen mode (the terminal)
    private static boolean t4t;
    private static byte[] nfcid1;
    private static byte[] tagData;
    private static boolean listening;
    private static int selectedFile;

    // the reader held to it
    private static boolean held;
    private static boolean readNdef;
    private static List<byte[]> script = new ArrayList<>();
    private static int step;
    private static byte[] pending;
    private static boolean fetched;
    private static final List<byte[]> ANSWERS = new ArrayList<>();
    private static final ByteArrayOutputStream COLLECTED = new ByteArrayOutputStream();
    private static int nextBlock;
    private static int ndefLen;
    private static byte[] ndef;
    private static boolean done;
    private static byte[] uidSeen;

    private SimNfcReader() {
    }

    // ---- host ----

    public static synchronized void holdToReadNdef() {
        startHold();
        readNdef = true;
    }

    public static synchronized void holdWithCommands(byte[]... cmds) {
        startHold();
        script = new ArrayList<>(Arrays.asList(cmds));
    }

    public static synchronized void takeAway() {
        held = false;
        pending = null;
    }

    public static synchronized boolean isDone() {
        return done;
    }

    public static synchronized byte[] ndefMessage() {
        return ndef;
    }

    public static synchronized List<byte[]> answers() {
        return new ArrayList<>(ANSWERS);
    }

    public static synchronized byte[] uidSeen() {
        return uidSeen;
    }

    private static void startHold() {
        held = true;
        readNdef = false;
        script = new ArrayList<>();
        step = 0;
        pending = null;
        fetched = false;
        ANSWERS.clear();
        COLLECTED.reset();
        nextBlock = 0;
        ndefLen = -1;
        ndef = null;
        done = false;
        uidSeen = null;
    }

    // ---- driver ----

    public static synchronized int configure(byte[] lParam, int lplen) {
        if (lplen < 78 || lParam[0] != 0x01) {
            return -1;
        }
        int idLen = lParam[11];
        if (idLen != 4 && idLen != 7 && idLen != 10) {
            return -1;
        }
        nfcid1 = Arrays.copyOfRange(lParam, 1, 1 + idLen);
        t4t = (lParam[14] & 0x20) != 0;
        tagData = null;
        if (lplen > 80) {
            int n = (lParam[78] & 0xFF) << 8 | (lParam[79] & 0xFF);
            if (80 + n > lplen) {
                return -1;
            }
            tagData = Arrays.copyOfRange(lParam, 80, 80 + n);
        }
        return 0;
    }

    public static synchronized int listen() {
        if (nfcid1 == null) {
            return -1;
        }
        listening = true;
        selectedFile = 0;
        return 0;
    }

    public static synchronized boolean isListening() {
        return listening;
    }

    public static synchronized void stop() {
        listening = false;
        nfcid1 = null;
        tagData = null;
    }

    public static int status() {
        pause();
        return statusNow();
    }

    /** A poll of the NFC controller takes a moment (it is not instant, as the driver's calls are not). */
    private static void pause() {
        try {
            Thread.sleep(2);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static synchronized int statusNow() {
        if (!listening || !held) {
            return 1;
        }
        if (uidSeen == null) {
            uidSeen = nfcid1.clone();
        }
        if (tagData != null) {
            // the driver answers the reader itself
            byte[] cmd;
            while ((cmd = next()) != null) {
                answered(serve(cmd));
            }
        }
        return t4t ? 21 : 20;
    }

    /** The reader's next command into wParam (its length in wplen[0]); -2 when none waits. */
    public static int getCmd(int[] wplen, byte[] wParam) {
        int ret = getCmdNow(wplen, wParam);
        if (ret == -2) {
            pause();
        }
        return ret;
    }

    private static synchronized int getCmdNow(int[] wplen, byte[] wParam) {
        if (!listening || !held || tagData != null) {
            return -2;
        }
        if (pending == null) {
            pending = next();
        }
        if (pending == null || fetched) {
            return -2;
        }
        fetched = true;
        byte[] frame = t4t ? pending : withCrcA(pending);
        System.arraycopy(frame, 0, wParam, 0, frame.length);
        wplen[0] = frame.length;
        if (!t4t && pending.length == 2 && pending[0] == 0x50 && pending[1] == 0) {
            answered(null);                // HLTA gets no answer
        }
        return 0;
    }

    public static synchronized int setResponse(byte[] lParam, int lplen) {
        if (!fetched) {
            return -1;
        }
        answered(Arrays.copyOf(lParam, lplen));
        return 0;
    }

    private static void answered(byte[] answer) {
        ANSWERS.add(answer);
        if (!t4t && pending != null && pending[0] == 0x50) {
            done = true;                   // the reader has halted the tag
        }
        if (readNdef && answer != null) {
            if (t4t) {
                readT4t(answer);
            } else {
                readT2t(answer);
            }
        }
        step++;
        pending = null;
        fetched = false;
    }

    /** The command the reader sends next, or null when it has nothing more to send. */
    private static byte[] next() {
        if (pending != null) {
            return fetched ? null : pending;
        }
        if (done) {
            return null;
        }
        if (!readNdef) {
            if (step < script.size()) {
                pending = script.get(step);
            } else {
                done = true;
            }
            return pending;
        }
        if (!t4t) {
            pending = ndef != null ? new byte[]{0x50, 0x00} : new byte[]{0x30, (byte) (step == 0 ? 3 : nextBlock)};
        } else {
            switch (step) {
                case 0: pending = apdu(0x00, 0xA4, 0x04, 0x00, NDEF_AID, 0); break;
                case 1: pending = apdu(0x00, 0xA4, 0x00, 0x0C, new byte[]{(byte) 0xE1, 0x03}, -1); break;
                case 2: pending = apdu(0x00, 0xB0, 0x00, 0x00, null, 0x0F); break;
                case 3: pending = apdu(0x00, 0xA4, 0x00, 0x0C, new byte[]{(byte) 0xE1, 0x04}, -1); break;
                case 4: pending = apdu(0x00, 0xB0, 0x00, 0x00, null, 2); break;
                case 5: pending = apdu(0x00, 0xB0, 0x00, 0x02, null, ndefLen); break;
                default: pending = null;
            }
        }
        return pending;
    }

    /** A Type 2 frame as the controller passes it: with its CRC_A (ISO 14443-3), low byte first. */
    private static byte[] withCrcA(byte[] f) {
        int crc = 0x6363;
        for (byte b : f) {
            int x = (b ^ crc) & 0xFF;
            x = (x ^ (x << 4)) & 0xFF;
            crc = ((crc >> 8) ^ (x << 8) ^ (x << 3) ^ (x >> 4)) & 0xFFFF;
        }
        byte[] o = Arrays.copyOf(f, f.length + 2);
        o[f.length] = (byte) crc;
        o[f.length + 1] = (byte) (crc >> 8);
        return o;
    }

    private static byte[] apdu(int cla, int ins, int p1, int p2, byte[] data, int le) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(cla);
        o.write(ins);
        o.write(p1);
        o.write(p2);
        if (data != null) {
            o.write(data.length);
            o.write(data, 0, data.length);
        }
        if (le >= 0) {
            o.write(le);
        }
        return o.toByteArray();
    }

    private static void readT2t(byte[] answer) {
        if (ndef != null) {
            done = true;
            return;
        }
        if (step == 0) {
            if (answer.length != 16 || answer[0] != (byte) 0xE1) {
                done = true;
                return;
            }
            COLLECTED.write(answer, 4, 12);
            nextBlock = 7;
        } else {
            COLLECTED.write(answer, 0, 16);
            nextBlock += 4;
        }
        byte[] area = COLLECTED.toByteArray();
        int i = 0;
        while (i < area.length) {
            int t = area[i] & 0xFF;
            if (t == 0x00) {
                i++;
                continue;
            }
            if (t == 0xFE || i + 1 >= area.length) {
                return;
            }
            int len = area[i + 1] & 0xFF;
            int head = 2;
            if (len == 0xFF) {
                if (i + 3 >= area.length) {
                    return;
                }
                len = (area[i + 2] & 0xFF) << 8 | (area[i + 3] & 0xFF);
                head = 4;
            }
            if (t == 0x03) {
                if (i + head + len <= area.length) {
                    ndef = Arrays.copyOfRange(area, i + head, i + head + len);
                }
                return;
            }
            i += head + len;
        }
    }

    private static void readT4t(byte[] answer) {
        int n = answer.length;
        if (n < 2 || answer[n - 2] != (byte) 0x90 || answer[n - 1] != 0) {
            done = true;
            return;
        }
        if (step == 4) {
            ndefLen = (answer[0] & 0xFF) << 8 | (answer[1] & 0xFF);
        } else if (step == 5) {
            ndef = Arrays.copyOf(answer, n - 2);
            done = true;
        }
    }

    /** The driver's own answer from the configured tag data. */
    private static byte[] serve(byte[] cmd) {
        if (!t4t) {
            if ((cmd[0] & 0xFF) == 0x30 && cmd.length == 2) {
                byte[] out = new byte[16];
                int from = (cmd[1] & 0xFF) * 4;
                for (int i = 0; i < 16; i++) {
                    out[i] = tagData[(from + i) % tagData.length];
                }
                return out;
            }
            return null;
        }
        int ins = cmd.length >= 4 ? cmd[1] & 0xFF : -1;
        if (ins == 0xA4 && cmd[2] == 0x04) {
            byte[] aid = Arrays.copyOfRange(cmd, 5, 5 + (cmd[4] & 0xFF));
            selectedFile = 0;
            return Arrays.equals(aid, NDEF_AID) ? OK : new byte[]{0x6A, (byte) 0x82};
        }
        if (ins == 0xA4 && cmd[2] == 0x00 && cmd.length >= 7) {
            int fid = (cmd[5] & 0xFF) << 8 | (cmd[6] & 0xFF);
            selectedFile = fid == 0xE103 || fid == 0xE104 ? fid : 0;
            return selectedFile != 0 ? OK : new byte[]{0x6A, (byte) 0x82};
        }
        if (ins == 0xB0 && selectedFile != 0) {
            byte[] file = selectedFile == 0xE103
                    ? new byte[]{0x00, 0x0F, 0x20, 0x00, 0x3B, 0x00, 0x34, 0x04, 0x06, (byte) 0xE1, 0x04,
                    (byte) (tagData.length >> 8), (byte) tagData.length, 0x00, (byte) 0xFF}
                    : tagData;
            int off = (cmd[2] & 0xFF) << 8 | (cmd[3] & 0xFF);
            int le = cmd.length > 4 ? cmd[4] & 0xFF : 0;
            if (off > file.length) {
                return new byte[]{0x6B, 0x00};
            }
            byte[] d = Arrays.copyOfRange(file, off, Math.min(file.length, off + le));
            byte[] out = Arrays.copyOf(d, d.length + 2);
            out[d.length] = (byte) 0x90;
            return out;
        }
        return new byte[]{0x6D, 0x00};
    }
}
