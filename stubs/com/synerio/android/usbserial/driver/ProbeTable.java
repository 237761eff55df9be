/*
 * Stand-in for the USB-serial driver library (outside code): maps vendor/product ids to the driver
 * class that serves them. A driver class needs a public constructor taking the UsbDevice.
 */
package com.synerio.android.usbserial.driver;

import java.util.HashMap;
import java.util.Map;

public class ProbeTable {

    private final Map<Long, Class<? extends UsbSerialDriver>> mProducts = new HashMap<>();

    public ProbeTable addProduct(int vendorId, int productId, Class<? extends UsbSerialDriver> driverClass) {
        mProducts.put(key(vendorId, productId), driverClass);
        return this;
    }

    Class<? extends UsbSerialDriver> findDriver(int vendorId, int productId) {
        return mProducts.get(key(vendorId, productId));
    }

    private static long key(int vendorId, int productId) {
        return ((long) (vendorId & 0xFFFF) << 16) | (productId & 0xFFFF);
    }
}
