/*
 * Part of the stand-in for the terminal's driver (a device): a PC key-loading tool on the far end
 * of a simulated serial port, sending a master key the way the terminal's key import reads it
 * (frames 01 12 CMD LEN DATA 03 SUM, SUM the 8-bit sum from 01 to 03; the terminal acks with
 * 13 20). It repeats the "key download" frame EE (data[0] 03: the key is DES-encrypted under an
 * all-zero key) every 100 ms until the terminal acks it, then sends the key frame FB (the slot
 * byte, then the key) and waits for the last ack.
 * Host-facing: new SimPcKeyTool(slotByte, key, encrypted), attached with
 * DdiSerial.attachSerialPeer(port, tool); start() begins sending; isDone() once the key was acked.
 */
package com.obmelio.ddiinterface.sim;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public final class SimPcKeyTool implements SerialPeer {
    private final byte[] keyFrame;
    private final byte[] downloadFrame;
    private volatile SimSerialPort port;
    private volatile int acks;

    public SimPcKeyTool(int slotByte, byte[] key, boolean encrypted) {
        byte[] k = key;
        if (encrypted) {
            k = SimCipher.crypt(SimCipher.FAMILY_DES, new byte[8], true, false, null, key);
        }
        byte[] data = Arrays.copyOf(new byte[]{(byte) slotByte}, 1 + k.length);
        System.arraycopy(k, 0, data, 1, k.length);
        keyFrame = frame(0xFB, data);
        byte[] info = new byte[9];
        info[0] = (byte) (encrypted ? 0x03 : 0x00);
        downloadFrame = frame(0xEE, info);
    }

    /** Sends the download request until the terminal (reading the port it is attached to) acks it. */
    public void start(SimSerialPort onPort) {
        port = onPort;
        Thread t = new Thread(() -> {
            for (int i = 0; i < 300 && acks == 0; i++) {
                synchronized (this) {
                    if (acks == 0) {
                        port.toTerminal(downloadFrame);
                    }
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "sim-pc-key-tool");
        t.setDaemon(true);
        t.start();
    }

    public boolean isDone() {
        return acks >= 2;
    }

    @Override
    public synchronized void onBytesFromTerminal(SimSerialPort from, byte[] data) {
        for (int i = 0; i + 1 < data.length; i++) {
            if (data[i] == 0x13 && data[i + 1] == 0x20) {
                if (++acks == 1) {
                    from.toTerminal(keyFrame);
                }
                return;
            }
        }
    }

    private static byte[] frame(int cmd, byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x01);
        out.write(0x12);
        out.write(cmd);
        out.write(data.length);
        out.write(data, 0, data.length);
        out.write(0x03);
        int sum = 0;
        for (byte b : out.toByteArray()) {
            sum += b & 0xFF;
        }
        out.write(sum);
        return out.toByteArray();
    }
}
