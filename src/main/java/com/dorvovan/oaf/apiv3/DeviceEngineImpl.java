package com.dorvovan.oaf.apiv3;

import android.content.Context;

import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.device.printer.Printer;
import com.dorvovan.oaf.apiv3.device.printer.PrinterImpl;
import com.dorvovan.oaf.apiv3.device.scanner.Scanner;
import com.dorvovan.oaf.apiv3.device.scanner.ScannerImpl;
import com.dorvovan.oaf.apiv3.device.usbserial.UsbSerial;
import com.dorvovan.oaf.apiv3.device.usbserial.UsbSerialImpl;
import com.dorvovan.oaf.apiv3.hsm.HSMDevice;
import com.dorvovan.oaf.apiv3.hsm.HSMDeviceImpl;

/**
 * The SDK's engine: creates each device on first use and hands out the same one after.
 */
class DeviceEngineImpl implements DeviceEngine {

    private final Context mContext;
    private Printer mPrinter;
    private Scanner mScanner;
    private HSMDevice mHSMDevice;
    private UsbSerial mUsbSerial;

    DeviceEngineImpl(Context context) {
        mContext = context == null ? null : context.getApplicationContext();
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
    public synchronized HSMDevice getHSMDevice() {
        if (mHSMDevice == null) {
            mHSMDevice = new HSMDeviceImpl(mContext);
        }
        return mHSMDevice;
    }

    @Override
    public synchronized UsbSerial getUsbSerial() {
        if (mUsbSerial == null) {
            mUsbSerial = new UsbSerialImpl(mContext);
        }
        return mUsbSerial;
    }
}
