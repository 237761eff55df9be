/*
 * Exposes device-level controls for a payment terminal behind the Platform interface: app install
 * and uninstall, firmware and boot-media updates, power and network switches, system UI key locks,
 * blind PIN pad audio files, and card-slot settings. Most work goes through the
 * SystemServiceHelper singleton, whose app, system, network and system UI managers are reached
 * with getInstance(); initPlatform is the method that hands that helper this object's Context.
 * Shell commands run through the system manager's executeCmd, and the lower-level switches call
 * the static Ddi and GeneralDdi methods directly. The only instance state is the Context given at
 * construction. Most int methods return 0 for success, -1 for failure and -2 for a rejected
 * argument, but several pass a service or native result through unchanged.
 */
package com.dorvovan.oaf.apiv3.platform;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.TextUtils;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.OnAppOperatListener;
import com.dorvovan.oaf.apiv3.PlatformGeneralCallback;
import com.dorvovan.oaf.apiv3.SystemServiceHelper;
import com.dorvovan.oaf.apiv3.Utils;
import com.dorvovan.oaf.apiv3.device.reader.CardSlotTypeEnum;
import com.dorvovan.oaf.apiv3.device.reader.CardUtils;
import com.dorvovan.oaf.apiv3.onMobileDataNetworkListener;
import com.synerio.smartpos.manager.IGeneralCallback;
import com.synerio.smartpos.manager.app.IAppDeleteObserver;
import com.synerio.smartpos.manager.app.IAppInstallObserver;
import com.synerio.smartpos.manager.system.ITeleListener;
import com.obmelio.ddiinterface.Ddi;
import com.obmelio.ddiinterface.GeneralDdi;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

/**
 * 平台设置实现类
 */

public class PlatformImpl implements Platform {

    // 指令共有的部分
    private static final int CMD_BASE = 50000000;
    /**
     * Per-model command bases. shutDownDevice adds one of them to a fixed offset to form the
     * shutdown command number, and getCMDBASE picks one from the model property when no base is
     * configured.
     */
    private static final int CMD_N5_BASE = 10000000;
    private static final int CMD_N86_BASE = 50000000;
    private static final int CMD_N3_BASE = 20000000;
    private static final int CMD_N5S_BASE = 30000000;
    private static final int CMD_N5P_BASE = 60000000;
    private static final int CMD_UN20_BASE = 70000000;
    private static final int CMD_N82_BASE = 80000000;

    /* 安装app返回码 */
    private static final int SYSTEM_INSTALL_SUCCESS = 1;
    /**
     * Together with SYSTEM_INSTALL_SUCCESS, these are the codes the install observer reports.
     * installResultConvert maps success to 0 and each failure to a value from -20101 to -20111, so
     * -4 (insufficient storage) becomes -20104.
     */
    private static final int SYSTEM_INSTALL_ALREADY_EXISTS = -1;
    private static final int SYSTEM_INSTALL_INVALID_APK = -2;
    private static final int SYSTEM_INSTALL_INVALID_URI = -3;
    private static final int SYSTEM_INSTALL_INSUFFICIENT_STORAGE = -4;
    private static final int SYSTEM_INSTALL_DUPLICATE_PACKAGE = -5;
    private static final int SYSTEM_INSTALL_NO_SHARED_USER = -6;
    private static final int SYSTEM_INSTALL_UPDATE_INCOMPATIBLE = -7;
    private static final int SYSTEM_INSTALL_SHARED_USER_INCOMPATIBLE = -8;
    private static final int SYSTEM_INSTALL_MISSING_SHARED_LIBRARY = -9;
    private static final int SYSTEM_INSTALL_REPLACE_COULDNT_DELETE = -10;
    private static final int SYSTEM_INSTALL_DEXOPT = -11;
    /* 卸载app返回码 */
    private static final int SYSTEM_UNINSTALL_SUCCESS = 1;
    /**
     * Uninstall observer codes. uninstallResultConvert maps them to 0 or to a value from -20201 to
     * -20205, so -3 becomes -20203.
     */
    private static final int SYSTEM_UNINSTALL_INTERNAL_ERROR = -1;
    private static final int SYSTEM_UNINSTALL_DEVICE_POLICY_MANAGER = -2;
    private static final int SYSTEM_UNINSTALL_USER_RESTRICTED = -3;
    private static final int SYSTEM_UNINSTALL_OWNER_BLOCKED = -4;
    private static final int SYSTEM_UNINSTALL_ABORTED = -5;
    /* 更新系统app返回码 */
    private static final int SYSTEM_UPDATETMS_SUCCESS = 0;
    /**
     * Codes returned by updateTms. There is no constant for -4, so updateTmsResultConvert sends a
     * -4 to its default branch, which gives -1.
     */
    private static final int SYSTEM_UPDATETMS_PATH_NULL = -1;
    private static final int SYSTEM_UPDATETMS_FILE_NOT_EXIST = -2;
    private static final int SYSTEM_UPDATETMS_NO_MATCH = -3;
    private static final int SYSTEM_UPDATETMS_UPDATE_FAILED = -5;

    /* 升级操作系统 */
    private static final int UPDATE_OS = 1;


    /**
     * The only instance state. It supplies the package name for installs, the content resolver for
     * the airplane-mode query, the sender for navigation-bar broadcasts, and the source for asset
     * copies. Only some methods check it for null.
     */
    private Context mContext;


    /**
     * Stores the context without checking it. A null context is caught only by the methods that
     * test mContext themselves.
     */
    public PlatformImpl(Context context) {
        this.mContext = context;
    }

    /**
     * With a null listener this logs and returns without calling SystemServiceHelper.init, so this
     * call leaves the helper untouched.
     */
    @Override
    public void initPlatform(OnPlatformInitListener listener) {
        LogUtils.debug("initPlatform listener:{}", listener);
        if (listener == null) {
            LogUtils.error("OnPlatformInitListener is null");
            return;
        }
        SystemServiceHelper.getInstance().init(mContext, listener);
    }

    /**
     * Returns -2 when the path is empty, the listener is null or the context is null. In that case
     * nothing is sent to the app manager.
     */
    @Override
    public int installApp(String appPathFile, OnAppOperatListener listener) {
        if (TextUtils.isEmpty(appPathFile) ||
                listener == null ||
                mContext == null) {
            return -2;
        }

        try {
            // The observer's onInstallFinished converts the service's raw code with
            // installResultConvert before calling the listener. The listener therefore sees 0 or a
            // -201xx value, and never the raw code.
            IAppInstallObserver.Stub appInstallObserver = new IAppInstallObserver.Stub() {

                @Override
                public void onInstallFinished(String packageName, int returnCode, String msg)  {
                    LogUtils.debug("installApp packageName = {}", packageName);
                    LogUtils.debug("installApp returnCode = {}", returnCode);
                    LogUtils.debug("installApp msg = {}", msg);
                    listener.onOperatResult(installResultConvert(returnCode));
                }

                @Override
                public void onProgressChanged(int id, float progress) throws RemoteException {
                    LogUtils.debug("sessionId:{}  progress:{}", id, progress);
                }
            };

            // A return of 0 means only that the arguments passed the check. The install result
            // arrives later through the listener, converted by installResultConvert. If the
            // service call throws, the error is logged, -1 is returned and the listener
            // is never called.
            SystemServiceHelper.getInstance().getAppManager().installApp(appPathFile,appInstallObserver,mContext.getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("installApp service error");
            return -1;
        }
        return 0;
    }

    /**
     * Checks arguments the same way as installApp: an empty package name, a null listener or a
     * null context returns -2 before any service call.
     */
    @Override
    public int uninstallApp(String appPackageName, OnAppOperatListener listener) {
        if (TextUtils.isEmpty(appPackageName) ||
                listener == null ||
                mContext == null) {
            return -2;
        }

        try {
            // onDeleteFinished passes the raw code through uninstallResultConvert, so the listener
            // receives 0, a -202xx value, or -1 for an unlisted code.
            IAppDeleteObserver.Stub appDeleteObserver = new IAppDeleteObserver.Stub() {
                @Override
                public void onDeleteFinished(String packageName, int returnCode, String msg) {
                    LogUtils.debug("uninstallApp packageName = {}", packageName);
                    LogUtils.debug("uninstallApp returnCode = {}", returnCode);
                    LogUtils.debug("uninstallApp msg = {}", msg);
                    listener.onOperatResult(uninstallResultConvert(returnCode));
                }
            };
            // As with installApp, -1 is returned when this call throws, and then the listener
            // is never called.
            SystemServiceHelper.getInstance().getAppManager().uninstallApp(appPackageName, appDeleteObserver);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("uninstallApp service error");
            return -1;
        }
        return 0;
    }

    /**
     * An empty path and a path to a file that does not exist both return -2. Only the second case
     * touches the file system.
     */
    @Override
    public int updateFirmware(String firmwareFilePath) {
        if (TextUtils.isEmpty(firmwareFilePath)) {
            return -2;
        }
        try {
            File firmwareFile = new File(firmwareFilePath);
            // Only existence is checked here. The result of updateSystem is not read; -1 is
            // returned only if the request throws.
            if (!firmwareFile.exists()) {
                LogUtils.error("firmwareFilePath file not exist!");
                return -2;
            }
            SystemServiceHelper.getInstance().getSystemManager().updateSystem(firmwareFilePath, UPDATE_OS);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("updateFirmware service error");
            return -1;
        }
        return 0;
    }

    /**
     * tmsRet starts at -1, which equals SYSTEM_UPDATETMS_PATH_NULL. If updateTms throws, the value
     * therefore converts to -2, the same code as a bad path, and not to -1.
     */
    @Override
    public int updateBootLogo(String logoFilePath) {
        if (TextUtils.isEmpty(logoFilePath)) {
            return -2;
        }
        int tmsRet = -1;
        try {
            tmsRet = SystemServiceHelper.getInstance().getSystemManager().updateTms(logoFilePath);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("updateBootLogo service error");
        }

        return updateTmsResultConvert(tmsRet);
    }

    /**
     * Sends the file to the same updateTms call as updateBootLogo and uses the same conversion, so
     * the two methods differ only in the path they are given. As there, a thrown call ends up as
     * -2.
     */
    @Override
    public int updateBootAnimation(String animationFilePath) {
        if (TextUtils.isEmpty(animationFilePath)) {
            return -2;
        }
        int tmsRet = -1;
        try {
            tmsRet = SystemServiceHelper.getInstance().getSystemManager().updateTms(animationFilePath);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("updateBootLogo service error");
        }

        return updateTmsResultConvert(tmsRet);
    }

    /**
     * The N3 and P100 models shut down through the shell command "reboot -p" and report 0 or -1
     * from executeCmd. Every other model builds a numeric command from a per-model base and
     * returns executeGeneralMethod's result unchanged.
     */
    @Override
    public int shutDownDevice() {
        boolean success = false;

        // getModel can report an empty name only when both the property and Build.MODEL are empty.
        // That case returns -1 before any service call.
        String model = getModel();
        if (TextUtils.isEmpty(model)) {
            return -1;
        }
        LogUtils.debug("Build.VERSION.SDK_INT = {}", Build.VERSION.SDK_INT);

        try {
            // The model string compared here has already been normalised by getModel. Any name
            // containing N5 arrives as "N5" and falls through to getCMDBASE.
            if (model.equalsIgnoreCase("N3")) {
                success = SystemServiceHelper.getInstance().getSystemManager().executeCmd("reboot -p");
            } else if (model.equalsIgnoreCase("P100")) {
                success = SystemServiceHelper.getInstance().getSystemManager().executeCmd("reboot -p");
            } else {
                int cmdBase;
                if (model.equalsIgnoreCase("N6")) {
                    cmdBase = CMD_N5S_BASE;
                } else if (model.equalsIgnoreCase("P200") || model.equalsIgnoreCase("N86")) {
                    cmdBase = CMD_N86_BASE;
                } else if (model.equalsIgnoreCase("UN20")) {
                    cmdBase = CMD_UN20_BASE;
                } else if (model.equalsIgnoreCase("N82")) {
                    cmdBase = CMD_N82_BASE;
                } else {
                    //所有的设备都在这调用
                    cmdBase = getCMDBASE();
                }
                // For example, N86 or P200 gives 201225 + 50000000 + 1 = 50201226. An unknown
                // model for which getCMDBASE returns 0 gives 201226.
                int cmd_shutDown = 201225 + cmdBase + 1;
                LogUtils.debug("cmd_shutDown = {}", cmd_shutDown);
                // Three 128-byte buffers are passed as input, extra and output arguments, and the
                // output is not read. This return skips the success flag below, so that flag only
                // matters for N3 and P100.
                return SystemServiceHelper.getInstance().executeGeneralMethod(cmd_shutDown, new byte[128],
                        new byte[128], new byte[128]);
            }

        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("shutDownDevice service error");
        }

        // Reached only for N3, for P100, or after an exception. An exception leaves success false
        // and yields -1.
        return success ? 0 : -1;
    }

    //获取model
    private String getModel() {
        // Prefers the ro.xgd.type property and falls back to Build.MODEL only when the property is
        // empty.
        String model = Utils.getProperty("ro.xgd.type");
        LogUtils.debug("getModel model = {}", model);
        if (TextUtils.isEmpty(model)) {
            model = Build.MODEL;
            LogUtils.debug("getModel ro.xgd.type == null");
        }
        // The check is done in upper case, so "n5s" and "N5PRO" both become "N5". shutDownDevice
        // then routes them to getCMDBASE, which reads the property again without this collapsing.
        if (model.toUpperCase().contains("N5")) {
            model = "N5";
        }
        LogUtils.debug("getModel model = {}", model);
        return model;
    }

    /**
     * Always returns 0, even when the reboot request throws; the exception is only logged.
     */
    @Override
    public int rebootDevice() {
        try {
            SystemServiceHelper.getInstance().getSystemManager().reboot();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("rebootDevice service error");
        }

        return 0;
    }

    @Override
    public int setNtpServer(String ntpServer) {
        if (TextUtils.isEmpty(ntpServer)) {
            return -2;
        }
        // 只允许主机名/IP字符，防止命令注入
        if (!ntpServer.matches("[A-Za-z0-9.:\\-]+")) {
            return -2;
        }
        boolean success = false;
        try {
            // Persists the server through setprop. The return value follows only executeCmd's
            // boolean, and a thrown call leaves success false, which gives -1.
            String executeCmd = "setprop persist.backup.ntpServer " + ntpServer;
            LogUtils.error("cmd:" + executeCmd);
            success = SystemServiceHelper.getInstance().getSystemManager().executeCmd(executeCmd);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("setNtpServer service error");
        }
        return success ? 0 : -1;
    }

    @Override
    public int forceStopApp(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return -2;
        }
        // 只允许包名字符，防止命令注入
        if (!packageName.matches("[A-Za-z0-9_.]+")) {
            return -2;
        }
        boolean isSuccess = false;
        try {
            // The result is executeCmd's boolean mapped to 0 or -1. An exception leaves isSuccess
            // false.
            String executeCmd = "am force-stop " + packageName;
            isSuccess = SystemServiceHelper.getInstance().getSystemManager().executeCmd(executeCmd);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("forceStopApp service error");
        }
        return isSuccess ? 0 : -1;
    }

    @Override
    public int grantLogPermission(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return -2;
        }
        // 只允许包名字符，防止命令注入
        if (!packageName.matches("[A-Za-z0-9_.]+")) {
            return -2;
        }
        boolean isSuccess = false;
        try {
            // Grants READ_LOGS through pm. It returns 0 only if executeCmd reports true.
            String executeCmd = "pm grant " + packageName + " android.permission.READ_LOGS";
            isSuccess = SystemServiceHelper.getInstance().getSystemManager().executeCmd(executeCmd);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("grantLogPermission service error");
        }
        return isSuccess ? 0 : -1;
    }

    /**
     * Returns 0 whether or not SetUsbCdcEnable throws. Callers can check the effect with
     * getUsbCdcStatus.
     */
    @Override
    public int enableUsbCdc() {
        try {
            SystemServiceHelper.getInstance().getSystemManager().SetUsbCdcEnable(true);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("enableUsbCdc service error");
        }
        return 0;
    }

    @Override
    public int disableUsbCdc() {
        // As with enableUsbCdc, the result is 0 even when the call throws.
        try {
            SystemServiceHelper.getInstance().getSystemManager().SetUsbCdcEnable(false);
        } catch (Exception e) {
            LogUtils.error("enableUsbCdc service error", e);
        }
        return 0;
    }

    @Override
    public boolean getUsbCdcStatus() {
        // Reads sys.usb.state and reports true when it contains only_acm_tty in any letter case.
        // An empty or missing value gives false.
        String usbCdcStatus = Utils.getProperty("sys.usb.state");
        LogUtils.debug("getUsbCdcStatus usbCdcStatus: {}", usbCdcStatus);

        if (TextUtils.isEmpty(usbCdcStatus)) {
            return false;
        }
        return usbCdcStatus.toLowerCase().contains("only_acm_tty");
    }

    @Override
    public int enableMobileData() {
        try {
            // As in the roaming methods below, -1 is returned if the call throws.
            SystemServiceHelper.getInstance().getNetworkManager().setDataEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("enableMobileData service error");
            return -1;
        }
        return 0;
    }

    @Override
    public int disableMobileData() {
        try {
            // Mirrors enableMobileData: -1 only when the network manager call throws.
            SystemServiceHelper.getInstance().getNetworkManager().setDataEnabled(false);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("disableMobileData service error");
            return -1;
        }
        return 0;
    }

    @Override
    public int enableDataRoaming() {
        try {
            // setDataRoamingEnabled's own outcome is not read. Only an exception turns the result
            // into -1.
            SystemServiceHelper.getInstance().getNetworkManager().setDataRoamingEnabled(true);
        } catch (Exception e) {
            LogUtils.error("enableDataRoaming service error", e);
            return -1;
        }
        return 0;
    }

    @Override
    public int disableDataRoaming() {
        try {
            SystemServiceHelper.getInstance().getNetworkManager().setDataRoamingEnabled(false);
        } catch (Exception e) {
            LogUtils.error("disableDataRoaming service error", e);
            return -1;
        }
        return 0;
    }


    @Override
    public int enableAirplaneMode() {
        try {
            // Returns 0 even if setAirPlaneModeOn throws.
            SystemServiceHelper.getInstance().getSystemManager().setAirPlaneModeOn(true);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("enableAirplaneMode service error");
        }
        return 0;
    }

    @Override
    public int disableAirplaneMode() {
        try {
            // Like enableAirplaneMode, this reports 0 regardless of failure.
            SystemServiceHelper.getInstance().getSystemManager().setAirPlaneModeOn(false);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("enableAirplaneMode service error");
        }
        return 0;
    }

    @Override
    public boolean getAirplaneModeStatus() {
        // A null context yields false. Otherwise the global AIRPLANE_MODE_ON setting is read with
        // a default of 0, so an absent setting also means off.
        if (mContext == null) {
            return false;
        }
        return Settings.Global.getInt(mContext.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    @Override
    public int enableHomeButton() {
        try {
            // The flag passed to enableHome is the opposite of this method's name: enabling passes
            // false and disabling passes true. The task, power and control-bar methods below
            // follow the same pattern. enableHome's return is only logged; the method returns -1
            // only on an exception.
            LogUtils.debug("enableHome return:{}", SystemServiceHelper.getInstance().getSystemUIManager().enableHome(false));
        } catch (Exception e) {
            LogUtils.error("enableHomeButton service error", e);
            return -1;
        }
        return 0;
    }

    @Override
    public int disableHomeButton() {
        try {
            // Passes true, the opposite flag to enableHomeButton.
            LogUtils.debug("enableHome return:{}", SystemServiceHelper.getInstance().getSystemUIManager().enableHome(true));
        } catch (Exception e) {
            LogUtils.error("enableHomeButton service error", e);
            return -1;
        }
        return 0;
    }

    @Override
    public int enableTaskButton() {
        boolean success = false;
        try {
            // Unlike the home-button methods, the boolean from enableRecv decides the result:
            // false or an exception both give -1.
            success = SystemServiceHelper.getInstance().getSystemUIManager().enableRecv(false);
            LogUtils.debug("enableTaskButton ret:{}", success);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("enableTaskButton service error");
        }
        return success ? 0 : -1;
    }

    @Override
    public int disableTaskButton() {
        boolean success = false;
        try {
            // Passes true to enableRecv. The result is 0 only when the call returns true.
            success = SystemServiceHelper.getInstance().getSystemUIManager().enableRecv(true);
            LogUtils.debug("disableTaskButton ret:{}", success);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("enableTaskButton service error");
        }
        return success ? 0 : -1;
    }

    @Override
    public int enablePowerButton() {
        boolean success = false;
        try {
            // Passes false to enablePowerKey to enable the key. A false return or an exception
            // gives -1.
            success = SystemServiceHelper.getInstance().getSystemUIManager().enablePowerKey(false);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("enablePowerButton service error");
        }
        return success ? 0 : -1;
    }

    @Override
    public int disablePowerButton() {
        boolean success = false;
        try {
            // Passes true to enablePowerKey. The result follows its boolean.
            success = SystemServiceHelper.getInstance().getSystemUIManager().enablePowerKey(true);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("enablePowerButton service error");
        }
        return success ? 0 : -1;
    }

    @Override
    public int enableControlBar() {
        boolean success = false;
        try {
            // Passes false to enableControlBar for the enabled state, with the same
            // boolean-to-0/-1 mapping.
            success = SystemServiceHelper.getInstance().getSystemUIManager().enableControlBar(false);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("enableControlBar service error");
        }
        return success ? 0 : -1;
    }

    @Override
    public int disableControlBar() {
        boolean success = false;
        try {
            // Passes true to enableControlBar. A false return or an exception gives -1.
            success = SystemServiceHelper.getInstance().getSystemUIManager().enableControlBar(true);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("disableControlBar service error");
        }
        return success ? 0 : -1;
    }

    @Override
    public int executeGeneralMethod(int cmd, byte[] inParam, byte[] otherParam, byte[] outData) {
        // Logs the command and the two input arrays as hex, then returns the helper's result
        // unchanged. outData is filled by the helper and is not logged.
        LogUtils.debug("executeGeneralMethod cmd = {}", cmd);
        LogUtils.debug("executeGeneralMethod inParam = {}", ByteUtils.byteArray2HexString(inParam));
        LogUtils.debug("executeGeneralMethod otherParam = {}", ByteUtils.byteArray2HexString(otherParam));
        return SystemServiceHelper.getInstance().executeGeneralMethod(cmd, inParam, otherParam, outData);
    }

    @Override
    public int executeGeneralMethod(int cmd, byte[] inParam, byte[] otherParam, byte[] outData, final PlatformGeneralCallback generalCallback){
        LogUtils.debug("executeGeneralMethod cmd = {}", cmd);
        LogUtils.debug("executeGeneralMethod inParam = {}", ByteUtils.byteArray2HexString(inParam));
        LogUtils.debug("executeGeneralMethod otherParam = {}", ByteUtils.byteArray2HexString(otherParam));
        // A null callback returns -1 before any service call, so the callback form always needs a
        // receiver.
        if (generalCallback == null) {
            return -1;
        }
        return SystemServiceHelper.getInstance().executeGeneralMethodWithCallback(cmd, inParam, otherParam, outData, new IGeneralCallback.Stub() {
            // Each data block the service pushes is logged as hex and as text, then handed to the
            // caller's callback. The stub always answers 0 to the service, whatever the caller
            // does.
            @Override
            public int callbackMethod(byte[] data) throws RemoteException {
                LogUtils.debug("callbackMethod data:{}", ByteUtils.byteArray2HexString(data));
                // new String(data) decodes with the platform default charset. This line is only
                // for logging and does not change what the callback receives.
                LogUtils.debug("callbackMethod data:{}", new String(data));
                generalCallback.onCallbackMethod(data);
                return 0;
            }
        });
    }

    @Override
    public void setBeepMode(BeepVolumeModeEnum beepMode, int volumeLevel) {
        LogUtils.debug("BeepMode:{} volume:{}", beepMode, volumeLevel);
        try {
            // Mode codes sent to the native call: 0 for the system default, 1 for a custom volume
            // (the only mode that uses volumeLevel), and 2 for any other value, including a null
            // beepMode.
            if (beepMode == BeepVolumeModeEnum.BEEP_MODE_SYSTEM_DEFAULT) {
                Ddi.ddi_write_custom_beep_volum(0,0);
            } else if (beepMode == BeepVolumeModeEnum.BEEP_MODE_CUSTOM) {
                Ddi.ddi_write_custom_beep_volum(1,volumeLevel);
            } else {
                Ddi.ddi_write_custom_beep_volum(2,0);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public void showNavigationBar() {
        LogUtils.debug("---showNavigationBar---");
        // Sends an unrestricted broadcast with this custom action. The method has no return value,
        // so a null context is only logged.
        Intent intent = new Intent();
        intent.setAction("android.intent.action.display_navigationbar");
        if (mContext != null) {
            mContext.sendBroadcast(intent);
        } else {
            LogUtils.error("Context is null");
        }
    }

    @Override
    public void hideNavigationBar() {
        LogUtils.debug("---hideNavigationBar---");
        // Adds the extra disable_slide_out_navbar set to 1 alongside the hide action. Whatever
        // receives the broadcast decides how to use it.
        Intent intent = new Intent();
        intent.setAction("android.intent.action.hide_navigationbar");
        intent.putExtra("disable_slide_out_navbar", 1);
        if(mContext != null) {
            mContext.sendBroadcast(intent);
        } else {
            LogUtils.error("Context is null");
        }
    }

    @Override
    public void setNetworkStatusListener(final onMobileDataNetworkListener listener) {
        // A null listener returns silently, so no tele listener is registered.
        if (listener == null) {
            return;
        }
        try {
            // Wraps the caller's listener in a service stub. State and strength maps are forwarded
            // only when they are not null, while service-state changes are always forwarded with
            // their operator name as given.
            SystemServiceHelper.getInstance().getSystemManager().setTeleListener(new ITeleListener.Stub() {
                @Override
                public void onStateChanged(Map stateInfo) {
                    if (stateInfo != null) {
                        listener.onStatusChanged(stateInfo);
                    }
                }

                @Override
                public void onStrengthChanged(Map signalStrengthInfo) {
                    if (signalStrengthInfo != null) {
                        listener.onStrengthChanged(signalStrengthInfo);
                    }
                }

                @Override
                public void onServiceStateChanged(int state, String operatorName) {
                    listener.onServiceStatusChanged(state, operatorName);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("setNetworkStatusListener error");
        }
    }

    @Override
    public int switchMobileDataNetwork(int mobileDataSlot) {
        // Starts at -1 so that a thrown call reports -1. Otherwise switchDataNetwork's own value
        // is returned unchanged.
        int result = -1;
        try {
            LogUtils.debug("mobileDataSlot:{}{}", mobileDataSlot);
            result = SystemServiceHelper.getInstance().getSystemManager().switchDataNetwork(mobileDataSlot);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("switchMobileDataNetwork error");
        }
        return result;
    }

    @Override
    public void stopNetworkStatusListener() {
        try {
            // Asks the system manager to stop tele updates. Failures are only logged, as the
            // method returns nothing.
            SystemServiceHelper.getInstance().getSystemManager().stopTeleListener();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("stopNetworkStatusListener error");
        }
    }

    @Override
    public boolean customBlindPinPadAudioFile(BlindPinPadAudioEntity audioEntity) {
        // Each of the seven non-empty audio names is copied from the app's assets to
        // /private/config/ under a fixed target name, keeping the source's .mp3 or .wav type. For
        // example, a left-area name "left.WAV" is copied to
        // /private/config/left_area_keyboard_below.wav. Every entry is attempted even when an
        // earlier copy fails.
        if (audioEntity == null) {
            return false;
        }
        final String fileNameMp3 = ".mp3";
        final String fileNameWav = ".wav";
        final String blind5PinBeepDstFileName = "blind5pinbeep";
        final String leftAreaKeyboardBelowDstFileName = "left_area_keyboard_below";
        final String centralAreaKeyboardBelowDstFileName = "central_area_keyboard_below";
        final String rightAreaKeyboardBelowDstFileName = "right_area_keyboard_below";
        final String cancelSoundDstFileName = "cancel_sound";
        final String clearSoundDstFileName = "clear_sound";
        final String okSoundDstFileName = "ok_sound";
        final String devicefileDir = "/private/config/";
        try {
            AssetsFileUtilsHelper assFileHelper = new AssetsFileUtilsHelper();
            // Each flag starts true, so a slot whose name is empty is skipped without making the
            // overall result false.
            boolean result1 = true, result2 = true, result3 = true, result4 = true, result5 = true, result6 = true,
                    result7 = true;
            String assetFileName;
            // The extension is accepted only in all-lower or all-upper case. "beep.mp3" and
            // "beep.MP3" match, but "beep.Mp3" falls to the unsupported branch and sets result1 to
            // false.
            if ((!TextUtils.isEmpty(audioEntity.getNumber5AudioName()))) {
                assetFileName = audioEntity.getNumber5AudioName();
                if (assetFileName.endsWith(fileNameMp3) ||
                        assetFileName.endsWith(fileNameMp3.toUpperCase(Locale.ENGLISH))) {
                    result1 = assFileHelper.assetsFileToDesDir(mContext, audioEntity.getNumber5AudioName(),
                            devicefileDir + blind5PinBeepDstFileName + fileNameMp3);
                } else if (assetFileName.endsWith(fileNameWav) ||
                        assetFileName.endsWith(fileNameWav.toUpperCase(Locale.ENGLISH))) {
                    result1 = assFileHelper.assetsFileToDesDir(mContext, audioEntity.getNumber5AudioName(),
                            devicefileDir + blind5PinBeepDstFileName + fileNameWav);
                } else {
                    // An unsupported extension copies nothing for this slot and makes the final
                    // result false. The remaining slots are still processed.
                    result1 = false;
                    LogUtils.error("customBlindPinPadAudioFile number5AudioName error, no support format");
                }
            }
            // Same rule as the number-5 slot, copied to left_area_keyboard_below with the source's
            // extension.
            if (!TextUtils.isEmpty(audioEntity.getLeftAreaAudioName())) {
                assetFileName = audioEntity.getLeftAreaAudioName();
                if (assetFileName.endsWith(fileNameMp3) ||
                        assetFileName.endsWith(fileNameMp3.toUpperCase(Locale.ENGLISH))) {
                    result2 = assFileHelper.assetsFileToDesDir(mContext, assetFileName,
                            devicefileDir + leftAreaKeyboardBelowDstFileName + fileNameMp3);
                } else if (assetFileName.endsWith(fileNameWav) ||
                        assetFileName.endsWith(fileNameWav.toUpperCase(Locale.ENGLISH))) {
                    result2 = assFileHelper.assetsFileToDesDir(mContext, assetFileName,
                            devicefileDir + leftAreaKeyboardBelowDstFileName + fileNameWav);
                } else {
                    result2 = false;
                    LogUtils.error("customBlindPinPadAudioFile leftAreaAudioName error, no support format");
                }
            }
            // Central-area slot, copied to central_area_keyboard_below.
            if (!TextUtils.isEmpty(audioEntity.getCentralAreaAudioName())) {
                assetFileName = audioEntity.getCentralAreaAudioName();
                if (assetFileName.endsWith(fileNameMp3) ||
                        assetFileName.endsWith(fileNameMp3.toUpperCase(Locale.ENGLISH))) {
                    result3 = assFileHelper.assetsFileToDesDir(mContext, assetFileName,
                            devicefileDir + centralAreaKeyboardBelowDstFileName + fileNameMp3);
                } else if (assetFileName.endsWith(fileNameWav) ||
                        assetFileName.endsWith(fileNameWav.toUpperCase(Locale.ENGLISH))) {
                    result3 = assFileHelper.assetsFileToDesDir(mContext, assetFileName,
                            devicefileDir + centralAreaKeyboardBelowDstFileName + fileNameWav);
                } else {
                    result3 = false;
                    LogUtils.error("customBlindPinPadAudioFile centralAreaAudioName error, no support format");
                }
            }
            // Right-area slot, copied to right_area_keyboard_below.
            if (!TextUtils.isEmpty(audioEntity.getRightAreaAudioName())) {
                assetFileName = audioEntity.getRightAreaAudioName();
                if (assetFileName.endsWith(fileNameMp3) ||
                        assetFileName.endsWith(fileNameMp3.toUpperCase(Locale.ENGLISH))) {
                    result4 = assFileHelper.assetsFileToDesDir(mContext, assetFileName,
                            devicefileDir + rightAreaKeyboardBelowDstFileName + fileNameMp3);
                } else if (assetFileName.endsWith(fileNameWav) ||
                        assetFileName.endsWith(fileNameWav.toUpperCase(Locale.ENGLISH))) {
                    result4 = assFileHelper.assetsFileToDesDir(mContext, assetFileName,
                            devicefileDir + rightAreaKeyboardBelowDstFileName + fileNameWav);
                } else {
                    result4 = false;
                    LogUtils.error("customBlindPinPadAudioFile rightAreaAudioName error, no support format");
                }
            }
            // Cancel-key slot, copied to cancel_sound.
            if (!TextUtils.isEmpty(audioEntity.getCancelAudioName())) {
                assetFileName = audioEntity.getCancelAudioName();
                if (assetFileName.endsWith(fileNameMp3) ||
                        assetFileName.endsWith(fileNameMp3.toUpperCase(Locale.ENGLISH))) {
                    result5 = assFileHelper.assetsFileToDesDir(mContext, assetFileName,
                            devicefileDir + cancelSoundDstFileName + fileNameMp3);
                } else if (assetFileName.endsWith(fileNameWav) ||
                        assetFileName.endsWith(fileNameWav.toUpperCase(Locale.ENGLISH))) {
                    result5 = assFileHelper.assetsFileToDesDir(mContext, assetFileName,
                            devicefileDir + cancelSoundDstFileName + fileNameWav);
                } else {
                    result5 = false;
                    LogUtils.error("customBlindPinPadAudioFile cancelAudioName error, no support format");
                }
            }
            // Clear-key slot, copied to clear_sound.
            if (!TextUtils.isEmpty(audioEntity.getClearAudioName())) {
                assetFileName = audioEntity.getClearAudioName();
                if (assetFileName.endsWith(fileNameMp3) ||
                        assetFileName.endsWith(fileNameMp3.toUpperCase(Locale.ENGLISH))) {
                    result6 = assFileHelper.assetsFileToDesDir(mContext, assetFileName,
                            devicefileDir + clearSoundDstFileName + fileNameMp3);
                } else if (assetFileName.endsWith(fileNameWav) ||
                        assetFileName.endsWith(fileNameWav.toUpperCase(Locale.ENGLISH))) {
                    result6 = assFileHelper.assetsFileToDesDir(mContext, assetFileName,
                            devicefileDir + clearSoundDstFileName + fileNameWav);
                } else {
                    result6 = false;
                    LogUtils.error("customBlindPinPadAudioFile clearAudioName error, no support format");
                }
            }
            // OK-key slot, copied to ok_sound.
            if (!TextUtils.isEmpty(audioEntity.getOkAudioName())) {
                assetFileName = audioEntity.getOkAudioName();
                if (assetFileName.endsWith(fileNameMp3) ||
                        assetFileName.endsWith(fileNameMp3.toUpperCase(Locale.ENGLISH))) {
                    result7 = assFileHelper.assetsFileToDesDir(mContext, assetFileName,
                            devicefileDir + okSoundDstFileName + fileNameMp3);
                } else if (assetFileName.endsWith(fileNameWav) ||
                        assetFileName.endsWith(fileNameWav.toUpperCase(Locale.ENGLISH))) {
                    result7 = assFileHelper.assetsFileToDesDir(mContext, assetFileName,
                            devicefileDir + okSoundDstFileName + fileNameWav);
                } else {
                    result7 = false;
                    LogUtils.error("customBlindPinPadAudioFile okAudioName error, no support format");
                }
            }
            // The flag property is set even when some copies failed, so whatever files were
            // written are picked up.
            boolean result8 = Utils.setProperty("sys.xgd.needUpdateAudioFile", "true");
            LogUtils.debug("bool1:{} bool2:{} bool3:{} bool4:{} bool5:{} bool6:{} bool7:{} bool:{}",
                    result1, result2, result3, result4, result5, result6, result7, result8);
            // If every name is empty, no copy runs and the result is just whether the property
            // write succeeded.
            return result8 && result1 && result2 && result3 && result4 && result5 && result6 && result7;
        } catch (Exception e) {
            LogUtils.error("customBlindPinPadAudioFile error:{}", e.toString());
            return false;
        }
    }

    @Override
    public void removeAllBlindPinPadAudioFile() {
        final String fileNameMp3 = ".mp3";
        final String fileNameWav = ".wav";
        final String blind5PinBeepDstFileName = "blind5pinbeep";
        final String leftAreaKeyboardBelowDstFileName = "left_area_keyboard_below";
        final String centralAreaKeyboardBelowDstFileName = "central_area_keyboard_below";
        final String rightAreaKeyboardBelowDstFileName = "right_area_keyboard_below";
        final String cancelSoundDstFileName = "cancel_sound";
        final String clearSoundDstFileName = "clear_sound";
        final String okSoundDstFileName = "ok_sound";
        final String devicefileDir = "/private/config/";
        // Deletes both the .mp3 and .wav form of all seven target names, fourteen paths in all,
        // because customBlindPinPadAudioFile may have written either type.
        AssetsFileUtilsHelper assFileHelper = new AssetsFileUtilsHelper();
        try {
            assFileHelper.deleteFile(devicefileDir + blind5PinBeepDstFileName + fileNameMp3);
            assFileHelper.deleteFile(devicefileDir + leftAreaKeyboardBelowDstFileName + fileNameMp3);
            assFileHelper.deleteFile(devicefileDir + centralAreaKeyboardBelowDstFileName + fileNameMp3);
            assFileHelper.deleteFile(devicefileDir + rightAreaKeyboardBelowDstFileName + fileNameMp3);
            assFileHelper.deleteFile(devicefileDir + cancelSoundDstFileName + fileNameMp3);
            assFileHelper.deleteFile(devicefileDir + clearSoundDstFileName + fileNameMp3);
            assFileHelper.deleteFile(devicefileDir + okSoundDstFileName + fileNameMp3);
            assFileHelper.deleteFile(devicefileDir + blind5PinBeepDstFileName + fileNameWav);
            assFileHelper.deleteFile(devicefileDir + leftAreaKeyboardBelowDstFileName + fileNameWav);
            assFileHelper.deleteFile(devicefileDir + centralAreaKeyboardBelowDstFileName + fileNameWav);
            assFileHelper.deleteFile(devicefileDir + rightAreaKeyboardBelowDstFileName + fileNameWav);
            assFileHelper.deleteFile(devicefileDir + cancelSoundDstFileName + fileNameWav);
            assFileHelper.deleteFile(devicefileDir + clearSoundDstFileName + fileNameWav);
            assFileHelper.deleteFile(devicefileDir + okSoundDstFileName + fileNameWav);
            // Sets the same flag property as customBlindPinPadAudioFile after the deletes. If a
            // deleteFile call throws, the later deletes and this write are skipped.
            boolean result8 = Utils.setProperty("sys.xgd.needUpdateAudioFile", "true");
            LogUtils.debug("setProperty:{}", result8);
        } catch (Exception e) {
            LogUtils.error("removeAllBlindPinPadAudioFile error: {}", e.toString());
        }
    }

    @Override
    public int enableFiscalUsb(boolean enable) {
        final int DDI_OK = 0;
        final int TAX_CTL = 0x15;
        // Builds a one-byte payload, 0x31 for on and 0x30 for off. It is sent with command 0x15
        // and length 1. The 128-byte response buffer and status are not read; only a native return
        // of 0 counts as success.
        byte[] wbuf = new byte[4];
        int[] wlen = new int[1];
        byte[] rbuf = new byte[128];
        int[] rLen = new int[1];
        int[] rStatus = new int[1];
        wlen[0] = 1;
        if (!enable) {
            wbuf[0] = 0x30;
        } else {
            wbuf[0] = 0x31;
        }
        int ret = Ddi.ddi_general_interface(TAX_CTL, wlen[0], wbuf, rLen, rbuf, rStatus);
        LogUtils.debug("enableTaxUsb ddi_general_interface return:{}", ret);
        return (ret == DDI_OK) ? 0 : -1;
    }

    @Override
    public int setSystemClock(String dateTime) {
        LogUtils.debug("setSystemClock datetime:{}", dateTime);
        // Only the length is checked: any string of at least 14 characters, the length of
        // yyyyMMddHHmmss, is passed on, and a 13-character string returns -2. The format itself is
        // left to setSysTime.
        if ((dateTime == null) || (dateTime.length() < "yyyyMMddHHmmss".length())) {
            return -2;
        }
        try {
            // Returns 0 only when setSysTime reports true. A false return or an exception both
            // fall through to -1.
            boolean ret = SystemServiceHelper.getInstance().getSystemManager().setSysTime(dateTime);
            LogUtils.debug("setSysTime bool:{}", ret);
            if (ret) {
                return 0;
            }
        } catch (Exception e) {
            LogUtils.error("setSystemClock service error", e);
        }
        return -1;
    }

    @Override
    public boolean isSupportBlindPinPad() {
        boolean isSupport = false;
        LogUtils.debug("isSupportBlindPinPad");
        try {
            // Only a native return of exactly 1 means supported. Errors are caught too, so a
            // missing native library reports false.
            int ret = Ddi.ddi_sys_pin_blind_support();
            LogUtils.debug("ddi_sys_pin_blind_support----ret:{}", ret);
            isSupport = (ret == 1);
        } catch (Exception | Error e) {
            LogUtils.error("isSupportBlindPinPad error:{}", e.toString());
        }
        return isSupport;
    }

    @Override
    public boolean isSupportRkl() {
        LogUtils.debug("isSupportRkl");
        try {
            // Either property being exactly "true" is enough to report support without touching
            // the native layer. Both default to "false" when unset.
            String eccType = Utils.getProperty("ro.xgd.safe.ecc", "false");
            String apkEcc = Utils.getProperty("ro.xgd.support.apkecc", "false");
            LogUtils.debug("eccType:{} apkEcc:{}", eccType, apkEcc);
            if ("true".equals(eccType) || "true".equals(apkEcc)) {
                return true;
            } else {
                int[] outLen = new int[1];
                byte[] outData = new byte[2048];
                // Falls back to querying certificate info into a 2048-byte buffer. Support needs
                // both a zero return and a positive output length; a successful call with no data
                // reports false.
                int ret = GeneralDdi.ddi_rkl_getcertinfo(0x00, (byte)0x00, (byte)0x01, outLen, outData);
                LogUtils.debug("ddi_rkl_getcertinfo ret:{} outLen:{}", ret, outLen[0]);
                if ((ret == 0) && (outLen[0] > 0)) {
                    LogUtils.debug("ddi_rkl_getcertinfo outData:{}", ByteUtils.byteArray2HexString(
                            Arrays.copyOfRange(outData, 0, outLen[0])));
                    return true;
                }
                return false;
            }
        } catch (Exception | Error e) {
            LogUtils.error("isSupportRkl error:{}", e.toString());
        }
        return false;
    }

    @Override
    public int enableIccPsamPPSControl(boolean enable, CardSlotTypeEnum cardSlotTypeEnum) {
        LogUtils.debug("enableIccPsamPPSControl isEnable:{} cardSlotTypeEnum:{}", enable, cardSlotTypeEnum);
        // Only contact slots are accepted: null, RF and SWIPE return -2 before any native call.
        if ((cardSlotTypeEnum == null) || (cardSlotTypeEnum == CardSlotTypeEnum.RF) ||
                (cardSlotTypeEnum == CardSlotTypeEnum.SWIPE)) {
            return -2;
        }
        int ret = -1;
        try {
            // The slot number from CardUtils.getFactSlotNo is narrowed to a byte, and the flag is
            // sent as 1 or 0. The native return is passed through; -1 means an exception occurred.
            // Only Exception is caught here, so an Error still reaches the caller.
            byte slot = (byte) CardUtils.getFactSlotNo(cardSlotTypeEnum);
            int en = enable ? 1 : 0;
            ret = GeneralDdi.ddi_iccpsam_ioctl_pps_control(slot, (byte) en);
            LogUtils.debug("enableIccPsamPPSControl ret:{}", ret);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    @Override
    public int setIccPsamPPSBaudRate(byte baudRate, CardSlotTypeEnum cardSlotTypeEnum) {
        LogUtils.debug("setIccPsamPPSBaudRate baudRate:{} cardSlotTypeEnum:{}", baudRate, cardSlotTypeEnum);
        if ((cardSlotTypeEnum == null) || (cardSlotTypeEnum == CardSlotTypeEnum.RF) ||
                (cardSlotTypeEnum == CardSlotTypeEnum.SWIPE)) {
            return -2;
        }
        int ret = -1;
        try {
            // Same slot mapping as enableIccPsamPPSControl. Here Errors are caught as well, so a
            // native link failure returns -1.
            byte slot = (byte) CardUtils.getFactSlotNo(cardSlotTypeEnum);
            ret = GeneralDdi.ddi_iccpsam_set_default_pps_baud_no_ta1(slot, baudRate);
            LogUtils.debug("enableIccPsamPPSControl ret:{}", ret);
        } catch (Exception | Error e) {
            LogUtils.error("setIccPsamPPSBaudRate error", e);
        }
        return ret;
    }

    @Override
    public int enablePinpadBeep(boolean isEnable) {
        int ret = -1;
        // Writes one byte, 1 or 0, to custom info index 10 and returns the native result
        // unchanged. -1 means an exception was caught.
        byte[] enablePinpadBeep = new byte[1];
        if (isEnable) {
            enablePinpadBeep[0] = 0x01;
        } else {
            enablePinpadBeep[0] = 0x00;
        }
        try {
            ret = Ddi.ddi_write_custom_info(10, enablePinpadBeep, 1);
            LogUtils.debug("enablePinpadBeep ret:{}", ret);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    @Override
    public int resetSP() {
        int ret = -1;
        try {
            // Passes the native reset result straight back. It stays -1 only when an Exception is
            // thrown.
            ret = Ddi.ddi_sys_reset_sp();
            LogUtils.debug("resetSP ddi_sys_reset_sp ret:{}", ret);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    //Dorvovan SDK安装方法返回码转换
    private int installResultConvert(int installResult) {
        int result;

        LogUtils.debug("installResultConvert installResult = {}", installResult);

        // Any code not listed, including 0, maps to -1. Only the observer's 1 maps to success.
        switch (installResult) {
            case SYSTEM_INSTALL_SUCCESS:
                result = 0;
                break;

            case SYSTEM_INSTALL_ALREADY_EXISTS:
                result = -20101;
                break;

            case SYSTEM_INSTALL_INVALID_APK:
                result = -20102;
                break;

            case SYSTEM_INSTALL_INVALID_URI:
                result = -20103;
                break;

            case SYSTEM_INSTALL_INSUFFICIENT_STORAGE:
                result = -20104;
                break;

            case SYSTEM_INSTALL_DUPLICATE_PACKAGE:
                result = -20105;
                break;

            case SYSTEM_INSTALL_NO_SHARED_USER:
                result = -20106;
                break;

            case SYSTEM_INSTALL_UPDATE_INCOMPATIBLE:
                result = -20107;
                break;

            case SYSTEM_INSTALL_SHARED_USER_INCOMPATIBLE:
                result = -20108;
                break;

            case SYSTEM_INSTALL_MISSING_SHARED_LIBRARY:
                result = -20109;
                break;

            case SYSTEM_INSTALL_REPLACE_COULDNT_DELETE:
                result = -20110;
                break;

            case SYSTEM_INSTALL_DEXOPT:
                result = -20111;
                break;

            default:
                result = -1;
                break;
        }

        LogUtils.debug("installResultConvert result = {}", result);
        return result;
    }

    //Dorvovan SDK卸载方法返回码转换
    private int uninstallResultConvert(int uninstallResult) {
        int result;

        LogUtils.debug("uninstallResultConvert uninstallResult = {}", uninstallResult);

        // Any code outside 1 to -5 maps to -1.
        switch (uninstallResult) {
            case SYSTEM_UNINSTALL_SUCCESS:
                result = 0;
                break;

            case SYSTEM_UNINSTALL_INTERNAL_ERROR:
                result = -20201;
                break;

            case SYSTEM_UNINSTALL_DEVICE_POLICY_MANAGER:
                result = -20202;
                break;

            case SYSTEM_UNINSTALL_USER_RESTRICTED:
                result = -20203;
                break;

            case SYSTEM_UNINSTALL_OWNER_BLOCKED:
                result = -20204;
                break;

            case SYSTEM_UNINSTALL_ABORTED:
                result = -20205;
                break;

            default:
                result = -1;
                break;
        }
        LogUtils.debug("uninstallResultConvert result = {}", result);
        return result;
    }

    //Dorvovan SDK TMS更新方法返回码转换
    private int updateTmsResultConvert(int tmsResult) {
        int result;
        LogUtils.debug("updateTmsResultConvert updateTmsResult = {}", tmsResult);

        // PATH_NULL and FILE_NOT_EXIST both map to -2, matching the argument-error code that
        // updateBootLogo and updateBootAnimation use for empty paths. Anything unlisted, such as
        // -4 or a positive code, gives -1.
        switch (tmsResult) {
            case SYSTEM_UPDATETMS_SUCCESS:
                result = 0;
                break;

            case SYSTEM_UPDATETMS_PATH_NULL:
            case SYSTEM_UPDATETMS_FILE_NOT_EXIST:
                result = -2;
                break;

            case SYSTEM_UPDATETMS_NO_MATCH:
                result = -20301;
                break;

            case SYSTEM_UPDATETMS_UPDATE_FAILED:
                result = -20302;
                break;

            default:
                result = -1;
                break;
        }

        LogUtils.debug("updateTmsResultConvert result = {}", result);
        return result;
    }

    //获取cmd base值，未知机型返回0
    private int getCMDBASE() {
        // A positive ro.xgd.pss.basecmd overrides the model table. A missing, zero or negative
        // value falls back to matching the model name.
        int cmdBase = Utils.getPropertyInt("ro.xgd.pss.basecmd");
        if (cmdBase > 0) {
            return cmdBase;
        }
        String model = Utils.getProperty("ro.product.model", "");
        // Uses ro.xgd.type when it is set and ro.product.model otherwise. Unlike getModel, the
        // name is not collapsed, so "N5PRO" reaches its own branch here.
        String xgdmodel = Utils.getProperty("ro.xgd.type", model);
        // Only "N5s" is compared without regard to case. All the other names must match exactly,
        // so "n86" gets no base and returns 0.
        if ("N5s".equalsIgnoreCase(xgdmodel) || "N6".equals(xgdmodel)) {
            return CMD_N5S_BASE;
        } else if ("N5".equals(xgdmodel)) {
            return CMD_N5_BASE;
        } else if ("N86".equals(xgdmodel)) {
            return CMD_N86_BASE;
        } else if ("N3".equals(xgdmodel)) {
            return CMD_N3_BASE;
        } else if ("F900".equals(xgdmodel)) {
            // F900 uses a literal base with no named constant.
            return 40000000;
        } else if ("N5PRO".equals(xgdmodel)) {
            return CMD_N5P_BASE;
        } else if ("UN20".equals(xgdmodel)) {
            return CMD_UN20_BASE;
        } else if ("N82".equals(xgdmodel) || "N6S".equals(xgdmodel)) {
            return CMD_N82_BASE;
        }
        return 0;
    }
}
