package com.dorvovan.oaf.apiv3.device.usbserial;

/**
 * A serial port on a USB device (CDC-ACM), found by its vendor and product id.
 */
public interface UsbSerial {

    /**
     * Opens the device named by params and starts reading it. Data read goes to listener when one
     * is given, otherwise into a buffer that read() empties.
     *
     * @return 0 on success, -2 without params, -1 when no such device opens
     */
    int open(UsbSerialCfgEntity params, OnUsbSerialReadListener listener);

    int close();

    /** @return 0 on success, -1 when the port is not open or the write fails */
    int write(byte[] input, int len);

    /** @return 0 on success, -1 when the port is not open or the write fails */
    int write(byte[] input, int len, int timeout);

    /** @return the count of bytes read into buffer, -1 when nothing is buffered */
    int read(byte[] buffer, int len);

    void clrBuffer();
}
