package com.dorvovan.oaf.apiv3;

import com.dorvovan.oaf.apiv3.device.extpinpad.ExtPinPad;
import com.dorvovan.oaf.apiv3.device.lcd.ExtendLcd;
import com.dorvovan.oaf.apiv3.device.pinpad.PinPad;
import com.dorvovan.oaf.apiv3.device.printer.Printer;
import com.dorvovan.oaf.apiv3.device.scanner.Scanner;
import com.dorvovan.oaf.apiv3.facedetect.FaceDevice;
import com.dorvovan.oaf.apiv3.hsm.HSMDevice;
import com.dorvovan.oaf.apiv3.platform.Platform;

/**
 * The terminal's devices. Each getter hands out the same device object every time.
 */
public interface DeviceEngine {

    Printer getPrinter();

    Scanner getScanner();

    ExtendLcd getExtendLcd();

    FaceDevice getFaceDevice();

    HSMDevice getHSMDevice();

    Platform getPlatform();

    PinPad getPinPad();

    ExtPinPad getExtPinPad();
}
