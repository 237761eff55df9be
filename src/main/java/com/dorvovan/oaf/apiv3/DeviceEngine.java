package com.dorvovan.oaf.apiv3;

import com.dorvovan.oaf.apiv3.device.printer.Printer;
import com.dorvovan.oaf.apiv3.device.scanner.Scanner;
import com.dorvovan.oaf.apiv3.device.usbserial.UsbSerial;
import com.dorvovan.oaf.apiv3.hsm.HSMDevice;

/**
 * The terminal's devices. Each getter hands out the same device object every time.
 */
public interface DeviceEngine {

    Printer getPrinter();

    Scanner getScanner();

    HSMDevice getHSMDevice();

    UsbSerial getUsbSerial();
}
