/*
 * Stand-in for the USB-serial driver library (outside code): one serial port of a USB device.
 */
package com.synerio.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

public interface UsbSerialPort {

    int PARITY_NONE = 0;
    int PARITY_ODD = 1;
    int PARITY_EVEN = 2;
    int PARITY_MARK = 3;
    int PARITY_SPACE = 4;

    UsbSerialDriver getDriver();

    /** Claims the port's interfaces on connection; the port owns the connection until close(). */
    void open(UsbDeviceConnection connection) throws IOException;

    /** Releases the interfaces and closes the connection. */
    void close() throws IOException;

    /** stopBits 1, 2, or 3 for 1.5; parity one of PARITY_*. */
    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    void setDTR(boolean value) throws IOException;

    /** Writes all of src, each bulk transfer waiting at most timeoutMs (0: no limit). */
    void write(byte[] src, int timeoutMs) throws IOException;

    /**
     * Reads what the device has sent, up to dest.length bytes, waiting at most timeoutMs for the
     * first byte (0: no limit). @return the count read, 0 when the time ran out
     */
    int read(byte[] dest, int timeoutMs) throws IOException;

    /** Drops buffered data; a CDC-ACM port has no such request and throws UnsupportedOperationException. */
    void purgeHwBuffers(boolean purgeWriteBuffers, boolean purgeReadBuffers) throws IOException;
}
