/*
 * Part of the stand-in for the terminal's driver (a device): one serial port of the simulated
 * terminal. While open it keeps the bytes its peer sent until the terminal reads them; bytes the
 * terminal writes go to the attached peer (or nowhere, when no device is plugged in).
 * Host-facing: toTerminal(bytes) (the peer's side of the line).
 */
package com.obmelio.ddiinterface.sim;

import java.io.ByteArrayOutputStream;

public final class SimSerialPort {
    private final int number;
    private volatile SerialPeer peer;
    private boolean open;
    private final ByteArrayOutputStream rx = new ByteArrayOutputStream();

    public SimSerialPort(int number) {
        this.number = number;
    }

    public int number() {
        return number;
    }

    public void setPeer(SerialPeer peer) {
        this.peer = peer;
    }

    public synchronized void open() {
        open = true;
    }

    public synchronized void close() {
        open = false;
        rx.reset();
    }

    public synchronized boolean isOpen() {
        return open;
    }

    public synchronized void clear() {
        rx.reset();
    }

    /** The peer's side: bytes that reach the terminal (lost while the port is closed). */
    public synchronized void toTerminal(byte[] data) {
        if (open && data != null) {
            rx.write(data, 0, data.length);
        }
    }

    /** The terminal's read: up to len bytes, 0 when none are waiting. */
    public synchronized int read(byte[] buf, int len) {
        byte[] all = rx.toByteArray();
        int n = Math.min(Math.min(len, buf.length), all.length);
        System.arraycopy(all, 0, buf, 0, n);
        rx.reset();
        rx.write(all, n, all.length - n);
        return n;
    }

    /** The terminal's write: handed to the peer on the writer's thread. */
    public void write(byte[] data) {
        SerialPeer p = peer;
        if (p != null) {
            p.onBytesFromTerminal(this, data);
        }
    }
}
