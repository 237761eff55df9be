/*
 * Implements the engine by creating each device or card handler the first time its getter is
 * called, then keeping it in a field or map for later calls. The constructor reduces the given
 * context to its application context, passes it to DBUtils and records the SDK version. Every
 * device is then built with that same context, which is null when none was given. All getters are
 * synchronized on the engine, so concurrent first calls build only one object, and a slow device
 * constructor makes callers of any other getter wait.
 */
package com.dorvovan.oaf.apiv3;

import android.content.Context;

import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.card.cpu.CPUCardHandler;
import com.dorvovan.oaf.apiv3.card.cpu.CPUCardHandlerImpl;
import com.dorvovan.oaf.apiv3.card.mifare.M1CardHandler;
import com.dorvovan.oaf.apiv3.card.mifare.M1CardHandlerImpl;
import com.dorvovan.oaf.apiv3.card.mifare.M1PlusCardHandler;
import com.dorvovan.oaf.apiv3.card.mifare.M1PlusCardHandlerImpl;
import com.dorvovan.oaf.apiv3.card.mifare.MifareSamCardHandler;
import com.dorvovan.oaf.apiv3.card.mifare.MifareSamCardHandlerImpl;
import com.dorvovan.oaf.apiv3.card.ndef.CardEmulationHandler;
import com.dorvovan.oaf.apiv3.card.ndef.CardEmulationImpl;
import com.dorvovan.oaf.apiv3.card.ntag.NTAGCardHandler;
import com.dorvovan.oaf.apiv3.card.ntag.NTAGCardHandlerImpl;
import com.dorvovan.oaf.apiv3.card.rf15693.Rf15693CardHandler;
import com.dorvovan.oaf.apiv3.card.rf15693.Rf15693CardHandlerImpl;
import com.dorvovan.oaf.apiv3.card.ultralight.UltralightCCardHandler;
import com.dorvovan.oaf.apiv3.card.ultralight.UltralightCCardHandlerImpl;
import com.dorvovan.oaf.apiv3.card.ultralight.UltralightCardHandler;
import com.dorvovan.oaf.apiv3.card.ultralight.UltralightCardHandlerImpl;
import com.dorvovan.oaf.apiv3.card.ultralight.UltralightEV1CardHandler;
import com.dorvovan.oaf.apiv3.card.ultralight.UltralightEV1CardHandlerImpl;
import com.dorvovan.oaf.apiv3.device.extpinpad.ExtPinPad;
import com.dorvovan.oaf.apiv3.device.extpinpad.ExtPinPadImpl;
import com.dorvovan.oaf.apiv3.device.lcd.ExtendLcd;
import com.dorvovan.oaf.apiv3.device.lcd.ExtendLcdImpl;
import com.dorvovan.oaf.apiv3.device.pinpad.PinPad;
import com.dorvovan.oaf.apiv3.device.pinpad.PinPadImpl2;
import com.dorvovan.oaf.apiv3.device.pinpad.db.DBUtils;
import com.dorvovan.oaf.apiv3.device.printer.Printer;
import com.dorvovan.oaf.apiv3.device.printer.PrinterImpl;
import com.dorvovan.oaf.apiv3.device.reader.CardReader;
import com.dorvovan.oaf.apiv3.device.reader.CardReaderImpl;
import com.dorvovan.oaf.apiv3.device.reader.CardSlotTypeEnum;
import com.dorvovan.oaf.apiv3.device.scanner.Scanner;
import com.dorvovan.oaf.apiv3.device.scanner.ScannerImpl;
import com.dorvovan.oaf.apiv3.device.usbserial.UsbSerial;
import com.dorvovan.oaf.apiv3.device.usbserial.UsbSerialImpl;
import com.dorvovan.oaf.apiv3.emv.EmvHandler2;
import com.dorvovan.oaf.apiv3.emv.EmvHandler2Impl;
import com.dorvovan.oaf.apiv3.facedetect.FaceDevice;
import com.dorvovan.oaf.apiv3.facedetect.FaceDeviceImpl;
import com.dorvovan.oaf.apiv3.hsm.HSMDevice;
import com.dorvovan.oaf.apiv3.hsm.HSMDeviceImpl;
import com.dorvovan.oaf.apiv3.platform.Platform;
import com.dorvovan.oaf.apiv3.platform.PlatformImpl;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's engine: creates each device on first use and hands out the same one after.
 */
class DeviceEngineImpl implements DeviceEngine {

    /**
     * Null when the engine was created without a context; it is still passed to every device
     * constructor.
     */
    private final Context mContext;
    private Printer mPrinter;
    private Scanner mScanner;
    private ExtendLcd mExtendLcd;
    private FaceDevice mFaceDevice;
    private HSMDevice mHSMDevice;
    private Platform mPlatform;
    private PinPad mPinPad;
    private CardReader mCardReader;
    private ExtPinPad mExtPinPad;
    /**
     * Keyed by appId. HashMap also accepts a null id, which then gets its own handler.
     */
    private final Map<String, EmvHandler2> mEmvHandlers = new HashMap<>();
    private UsbSerial mUsbSerial;
    /**
     * Keyed by slot type, so each slot keeps its own handler.
     */
    private final Map<CardSlotTypeEnum, CPUCardHandler> mCPUCardHandlers = new HashMap<>();
    private M1CardHandler mM1CardHandler;
    private M1PlusCardHandler mM1PlusCardHandler;
    private MifareSamCardHandler mMifareSamCardHandler;
    private UltralightCardHandler mUltralightCardHandler;
    private UltralightEV1CardHandler mUltralightEV1CardHandler;
    private UltralightCCardHandler mUltralightCCardHandler;
    private NTAGCardHandler mNTAGCardHandler;
    private Rf15693CardHandler mRf15693CardHandler;
    private CardEmulationHandler mCardEmulationHandler;

    /**
     * Does no device work; devices are created only by their getters.
     */
    DeviceEngineImpl(Context context) {
        // Keeps the application context rather than the passed object, so a passed Activity is not
        // held by the engine.
        mContext = context == null ? null : context.getApplicationContext();
        // Runs before any device is created, and it also receives null when no context was given.
        DBUtils.setContext(mContext);
        // APIProxy builds at most one engine, so through it this runs at most once per process.
        recordSdkVersion();
    }

    /** Records the calling package and the SDK version it runs, when a context names the package. */
    private void recordSdkVersion() {
        // Without a context the package name can't be read. Only the record is skipped; the engine
        // is still built.
        if (mContext == null) {
            LogUtils.error("no context, SDK version not recorded");
            return;
        }
        // The same version object supplies both the version string and the package utility that
        // writes the record.
        DorvovanSdkVersion sdkVersion = new DorvovanSdkVersion();
        DorvovanSdkVersion.SmartSDKInfo info = new DorvovanSdkVersion.SmartSDKInfo();
        info.setpName(mContext.getPackageName());
        info.setsVersion(sdkVersion.getSdkVersion());
        sdkVersion.getDorvovanPackageUtil().writeSdkInfo(info);
    }

    /**
     * Same pattern for the plain getters: the first call finds the field null and constructs the
     * device, and every later call returns that instance. The lock makes the null check and the
     * assignment one step.
     */
    @Override
    public synchronized Printer getPrinter() {
        if (mPrinter == null) {
            mPrinter = new PrinterImpl(mContext);
        }
        return mPrinter;
    }

    @Override
    public synchronized Scanner getScanner() {
        if (mScanner == null) {
            mScanner = new ScannerImpl(mContext);
        }
        return mScanner;
    }

    @Override
    public synchronized ExtendLcd getExtendLcd() {
        if (mExtendLcd == null) {
            mExtendLcd = new ExtendLcdImpl(mContext);
        }
        return mExtendLcd;
    }

    @Override
    public synchronized FaceDevice getFaceDevice() {
        if (mFaceDevice == null) {
            mFaceDevice = new FaceDeviceImpl(mContext);
        }
        return mFaceDevice;
    }

    @Override
    public synchronized HSMDevice getHSMDevice() {
        if (mHSMDevice == null) {
            mHSMDevice = new HSMDeviceImpl(mContext);
        }
        return mHSMDevice;
    }

    @Override
    public synchronized Platform getPlatform() {
        if (mPlatform == null) {
            mPlatform = new PlatformImpl(mContext);
        }
        return mPlatform;
    }

    @Override
    public synchronized PinPad getPinPad() {
        if (mPinPad == null) {
            mPinPad = new PinPadImpl2(mContext);
        }
        return mPinPad;
    }

    @Override
    public synchronized CardReader getCardReader() {
        // The card reader gets only the context, like the card handlers below; the engine itself
        // links none of them to each other.
        if (mCardReader == null) {
            mCardReader = new CardReaderImpl(mContext);
        }
        return mCardReader;
    }

    @Override
    public synchronized ExtPinPad getExtPinPad() {
        if (mExtPinPad == null) {
            mExtPinPad = new ExtPinPadImpl(mContext);
        }
        return mExtPinPad;
    }

    /** One EMV handler per application id (its parameter folder). */
    @Override
    public synchronized EmvHandler2 getEmvHandler2(String appId) {
        // Example: the first call with an id finds nothing, builds EmvHandler2Impl with that id
        // and stores it. A second call with the same id returns that handler, while another id
        // builds a separate one.
        EmvHandler2 handler = mEmvHandlers.get(appId);
        if (handler == null) {
            // Nothing removes entries, so each id's handler lives as long as the engine.
            handler = new EmvHandler2Impl(mContext, appId);
            mEmvHandlers.put(appId, handler);
        }
        return handler;
    }

    @Override
    public synchronized UsbSerial getUsbSerial() {
        if (mUsbSerial == null) {
            mUsbSerial = new UsbSerialImpl(mContext);
        }
        return mUsbSerial;
    }

    /** One CPU card handler per slot. */
    @Override
    public synchronized CPUCardHandler getCPUCardHandler(CardSlotTypeEnum slotType) {
        // Example: asking for the ICC slot twice builds one handler. Asking for the RF slot then
        // builds a second, independent one stored under RF.
        CPUCardHandler handler = mCPUCardHandlers.get(slotType);
        if (handler == null) {
            handler = new CPUCardHandlerImpl(mContext, slotType);
            mCPUCardHandlers.put(slotType, handler);
        }
        return handler;
    }

    @Override
    public synchronized M1CardHandler getM1CardHandler() {
        if (mM1CardHandler == null) {
            mM1CardHandler = new M1CardHandlerImpl(mContext);
        }
        return mM1CardHandler;
    }

    @Override
    public synchronized M1PlusCardHandler getM1PlusCardHandler() {
        if (mM1PlusCardHandler == null) {
            mM1PlusCardHandler = new M1PlusCardHandlerImpl(mContext);
        }
        return mM1PlusCardHandler;
    }

    @Override
    public synchronized MifareSamCardHandler getMifareSamCardHandler() {
        if (mMifareSamCardHandler == null) {
            mMifareSamCardHandler = new MifareSamCardHandlerImpl(mContext);
        }
        return mMifareSamCardHandler;
    }

    @Override
    public synchronized UltralightCardHandler getUltralightCardHandler() {
        if (mUltralightCardHandler == null) {
            mUltralightCardHandler = new UltralightCardHandlerImpl(mContext);
        }
        return mUltralightCardHandler;
    }

    @Override
    public synchronized UltralightEV1CardHandler getUltralightEV1CardHandler() {
        if (mUltralightEV1CardHandler == null) {
            mUltralightEV1CardHandler = new UltralightEV1CardHandlerImpl(mContext);
        }
        return mUltralightEV1CardHandler;
    }

    @Override
    public synchronized UltralightCCardHandler getUltralightCCardHandler() {
        if (mUltralightCCardHandler == null) {
            mUltralightCCardHandler = new UltralightCCardHandlerImpl(mContext);
        }
        return mUltralightCCardHandler;
    }

    @Override
    public synchronized NTAGCardHandler getNTAGCardHandler() {
        if (mNTAGCardHandler == null) {
            mNTAGCardHandler = new NTAGCardHandlerImpl(mContext);
        }
        return mNTAGCardHandler;
    }

    @Override
    public synchronized Rf15693CardHandler getRf15693CardHandler() {
        if (mRf15693CardHandler == null) {
            mRf15693CardHandler = new Rf15693CardHandlerImpl(mContext);
        }
        return mRf15693CardHandler;
    }

    @Override
    public synchronized CardEmulationHandler getCardEmulationHandler() {
        if (mCardEmulationHandler == null) {
            // Built once on the first request and reused like the others; it also receives only
            // the engine's context.
            mCardEmulationHandler = new CardEmulationImpl(mContext);
        }
        return mCardEmulationHandler;
    }
}
