/*
 * Part of the stand-in for the terminal's driver (a device): the device at the far end of a
 * simulated serial port. It gets the bytes the terminal writes and answers through
 * SimSerialPort.toTerminal.
 */
package com.obmelio.ddiinterface.sim;

public interface SerialPeer {
    /** Bytes the terminal wrote to the port this peer is attached to. */
    void onBytesFromTerminal(SimSerialPort port, byte[] data);
}
