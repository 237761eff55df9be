package com.dorvovan.oaf.apiv3.device.usbserial;

/**
 * Receives every chunk of data read from an open USB serial port, on the port's reading thread.
 */
public interface OnUsbSerialReadListener {
    void onReadResult(byte[] data);
}
