/*
 * Stand-in for the terminal's driver (a device): serial ports and the peers wired to them.
 * One part of the simulated terminal behind {@link com.obmelio.ddiinterface.Ddi}; state lives in memory.
 * Each port number is a SimSerialPort; a simulated device (e.g. sim.SimExtPinPad) is plugged into
 * a port and answers what the terminal writes. ddi_com_read returns -1 while nothing is there,
 * and -2 on a port that is not open (the callers map -1 to "no data yet", anything else to an
 * error).
 * Host-facing: attachSerialPeer(port, peer), detachSerialPeer(port), serialPort(port).
 */
package com.obmelio.ddiinterface;

import com.obmelio.ddiinterface.sim.SerialPeer;
import com.obmelio.ddiinterface.sim.SimSerialPort;
import com.obmelio.ddiinterface.struct.StrComAttr;

import java.util.HashMap;
import java.util.Map;

public class DdiSerial extends DdiKeys {
    private static final int COM_NO_DATA = -1;
    private static final int COM_ERR = -2;
    private static final Map<Integer, SimSerialPort> PORTS = new HashMap<>();

    /** The port with this number (created on first use). */
    public static synchronized SimSerialPort serialPort(int port) {
        SimSerialPort p = PORTS.get(port);
        if (p == null) {
            p = new SimSerialPort(port);
            PORTS.put(port, p);
        }
        return p;
    }

    /** Plugs a simulated device into a port (replacing any other). */
    public static SimSerialPort attachSerialPeer(int port, SerialPeer peer) {
        SimSerialPort p = serialPort(port);
        p.setPeer(peer);
        return p;
    }

    /** Unplugs the device on a port: what the terminal writes then goes unanswered. */
    public static void detachSerialPeer(int port) {
        serialPort(port).setPeer(null);
    }

    public static int ddi_com_open(int port, StrComAttr attr) {
        if (port < 0) {
            return COM_ERR;
        }
        serialPort(port).open();
        return 0;
    }

    public static int ddi_com_close(int port) {
        if (port < 0) {
            return COM_ERR;
        }
        serialPort(port).close();
        return 0;
    }

    public static int ddi_com_read(int port, byte[] buf, int len) {
        if (port < 0 || buf == null) {
            return COM_ERR;
        }
        SimSerialPort p = serialPort(port);
        if (!p.isOpen()) {
            return COM_ERR;
        }
        int n = p.read(buf, len);
        return n == 0 ? COM_NO_DATA : n;
    }

    public static int ddi_com_write(int port, byte[] buf, int len) {
        if (port < 0 || buf == null || len < 0 || len > buf.length) {
            return COM_ERR;
        }
        SimSerialPort p = serialPort(port);
        if (!p.isOpen()) {
            return COM_ERR;
        }
        byte[] data = new byte[len];
        System.arraycopy(buf, 0, data, 0, len);
        p.write(data);
        return len;
    }

    public static int ddi_com_clear(int port) {
        if (port < 0) {
            return COM_ERR;
        }
        serialPort(port).clear();
        return 0;
    }
}
