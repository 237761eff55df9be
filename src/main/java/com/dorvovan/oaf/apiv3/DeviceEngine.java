/*
 * Declares the accessors an application uses to reach the terminal's devices and card handlers,
 * all obtained from the one engine that APIProxy.getDeviceEngine hands out. Most getters take no
 * argument and stand for a single object. Two are keyed, so their result depends on the argument:
 * EMV handlers by application id and CPU card handlers by slot type. Callers hold on to what they
 * get rather than building devices themselves.
 */
package com.dorvovan.oaf.apiv3;

import com.dorvovan.oaf.apiv3.card.cpu.CPUCardHandler;
import com.dorvovan.oaf.apiv3.card.mifare.M1CardHandler;
import com.dorvovan.oaf.apiv3.card.mifare.M1PlusCardHandler;
import com.dorvovan.oaf.apiv3.card.mifare.MifareSamCardHandler;
import com.dorvovan.oaf.apiv3.card.ndef.CardEmulationHandler;
import com.dorvovan.oaf.apiv3.card.ntag.NTAGCardHandler;
import com.dorvovan.oaf.apiv3.card.rf15693.Rf15693CardHandler;
import com.dorvovan.oaf.apiv3.card.ultralight.UltralightCCardHandler;
import com.dorvovan.oaf.apiv3.card.ultralight.UltralightCardHandler;
import com.dorvovan.oaf.apiv3.card.ultralight.UltralightEV1CardHandler;
import com.dorvovan.oaf.apiv3.device.extpinpad.ExtPinPad;
import com.dorvovan.oaf.apiv3.device.lcd.ExtendLcd;
import com.dorvovan.oaf.apiv3.device.pinpad.PinPad;
import com.dorvovan.oaf.apiv3.device.printer.Printer;
import com.dorvovan.oaf.apiv3.device.reader.CardReader;
import com.dorvovan.oaf.apiv3.device.reader.CardSlotTypeEnum;
import com.dorvovan.oaf.apiv3.device.scanner.Scanner;
import com.dorvovan.oaf.apiv3.device.usbserial.UsbSerial;
import com.dorvovan.oaf.apiv3.emv.EmvHandler2;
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

    CardReader getCardReader();

    ExtPinPad getExtPinPad();

    /**
     * Gives one handler per appId: a different id gives a separate handler, and the same id gives
     * back the same one.
     */
    EmvHandler2 getEmvHandler2(String appId);

    UsbSerial getUsbSerial();

    /** The CPU card handler of one slot (ICC, PSAM or RF). */
    CPUCardHandler getCPUCardHandler(CardSlotTypeEnum slotType);

    /**
     * The M1, Ultralight, NTAG, 15693 and emulation handlers below take no slot argument, unlike
     * getCPUCardHandler.
     */
    M1CardHandler getM1CardHandler();

    M1PlusCardHandler getM1PlusCardHandler();

    MifareSamCardHandler getMifareSamCardHandler();

    UltralightCardHandler getUltralightCardHandler();

    UltralightEV1CardHandler getUltralightEV1CardHandler();

    UltralightCCardHandler getUltralightCCardHandler();

    NTAGCardHandler getNTAGCardHandler();

    Rf15693CardHandler getRf15693CardHandler();

    CardEmulationHandler getCardEmulationHandler();
}
