/*
 * Stand-in for the USB-serial driver library (outside code): finds drivers for the attached USB
 * devices. The default prober takes every device that shows a CDC communications interface as a
 * CDC-ACM device; a prober built on a ProbeTable takes the devices the table names.
 */
package com.synerio.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

public class UsbSerialProber {

    private final ProbeTable mTable;

    public UsbSerialProber(ProbeTable table) {
        mTable = table;
    }

    public static UsbSerialProber getDefaultProber() {
        return new UsbSerialProber(null);
    }

    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        List<UsbSerialDriver> drivers = new ArrayList<>();
        if (usbManager == null) {
            return drivers;
        }
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            UsbSerialDriver driver = probeDevice(device);
            if (driver != null) {
                drivers.add(driver);
            }
        }
        return drivers;
    }

    private UsbSerialDriver probeDevice(UsbDevice device) {
        if (mTable == null) {
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
                    return new CdcAcmSerialDriver(device);
                }
            }
            return null;
        }
        Class<? extends UsbSerialDriver> driverClass = mTable.findDriver(device.getVendorId(), device.getProductId());
        if (driverClass == null) {
            return null;
        }
        try {
            return driverClass.getConstructor(UsbDevice.class).newInstance(device);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("can't create " + driverClass.getName(), e);
        }
    }
}
