/*
 * Stand-in for the USB-serial driver library (outside code): a driver for one attached USB device.
 */
package com.synerio.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.List;

public interface UsbSerialDriver {

    UsbDevice getDevice();

    /** The device's serial ports, in interface order. */
    List<UsbSerialPort> getPorts();
}
