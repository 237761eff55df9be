package com.dorvovan.oaf.apiv3;

import android.content.Context;

import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.device.extpinpad.ExtPinPad;
import com.dorvovan.oaf.apiv3.device.extpinpad.ExtPinPadImpl;
import com.dorvovan.oaf.apiv3.device.lcd.ExtendLcd;
import com.dorvovan.oaf.apiv3.device.lcd.ExtendLcdImpl;
import com.dorvovan.oaf.apiv3.device.pinpad.PinPad;
import com.dorvovan.oaf.apiv3.device.pinpad.PinPadImpl2;
import com.dorvovan.oaf.apiv3.device.pinpad.db.DBUtils;
import com.dorvovan.oaf.apiv3.device.printer.Printer;
import com.dorvovan.oaf.apiv3.device.printer.PrinterImpl;
import com.dorvovan.oaf.apiv3.device.scanner.Scanner;
import com.dorvovan.oaf.apiv3.device.scanner.ScannerImpl;
import com.dorvovan.oaf.apiv3.facedetect.FaceDevice;
import com.dorvovan.oaf.apiv3.facedetect.FaceDeviceImpl;
import com.dorvovan.oaf.apiv3.hsm.HSMDevice;
import com.dorvovan.oaf.apiv3.hsm.HSMDeviceImpl;
import com.dorvovan.oaf.apiv3.platform.Platform;
import com.dorvovan.oaf.apiv3.platform.PlatformImpl;

/**
 * The SDK's engine: creates each device on first use and hands out the same one after.
 */
class DeviceEngineImpl implements DeviceEngine {

    private final Context mContext;
    private Printer mPrinter;
    private Scanner mScanner;
    private ExtendLcd mExtendLcd;
    private FaceDevice mFaceDevice;
    private HSMDevice mHSMDevice;
    private Platform mPlatform;
    private PinPad mPinPad;
    private ExtPinPad mExtPinPad;

    DeviceEngineImpl(Context context) {
        mContext = context == null ? null : context.getApplicationContext();
        DBUtils.setContext(mContext);
        recordSdkVersion();
    }

    /** Records the calling package and the SDK version it runs, when a context names the package. */
    private void recordSdkVersion() {
        if (mContext == null) {
            LogUtils.error("no context, SDK version not recorded");
            return;
        }
        DorvovanSdkVersion sdkVersion = new DorvovanSdkVersion();
        DorvovanSdkVersion.SmartSDKInfo info = new DorvovanSdkVersion.SmartSDKInfo();
        info.setpName(mContext.getPackageName());
        info.setsVersion(sdkVersion.getSdkVersion());
        sdkVersion.getDorvovanPackageUtil().writeSdkInfo(info);
    }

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
    public synchronized ExtPinPad getExtPinPad() {
        if (mExtPinPad == null) {
            mExtPinPad = new ExtPinPadImpl(mContext);
        }
        return mExtPinPad;
    }
}
