/*
 * Stand-in for the terminal's system service (another program, bound over AIDL by
 * SystemServiceHelper as com.synerio.possystemservice / this class's name). A plain service that
 * does each call on the simulated terminal: installs and removes apps from a path, runs the few
 * shell commands the SDK sends (setprop, am force-stop, pm grant, reboot -p), applies firmware,
 * boot logo and animation files, sets the terminal's clock, switches mobile data, roaming,
 * airplane mode and USB CDC (through Settings.Global and system properties, as the real system
 * does), locks system UI keys, keeps the navigation bar's state from the broadcasts the SDK sends,
 * and reports to the observers and listeners on its own threads, as binder threads would.
 * The terminal is one per process: its state is static; every instance serves the same terminal.
 *
 * Under Robolectric the host or test binds it: create the service (Robolectric.buildService) and
 * hand onBind's binder to ShadowApplication.setComponentNameAndServiceForBindService(COMPONENT, ...).
 *
 * Host-facing members (read the simulated terminal): isPoweredOff(), getRebootCount(),
 * getFirmwareUpdate(), getBootLogo(), getBootAnimation(), currentTimeMillis(),
 * isDisabled(UI_*), isNavigationBarShown(), reset() (back to the state at power-on).
 */
package com.synerio.smartpos.systemservice;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.provider.Settings;
import android.telephony.ServiceState;
import android.util.Log;

import com.synerio.smartpos.manager.ICloudService;
import com.synerio.smartpos.manager.IGeneralCallback;
import com.synerio.smartpos.manager.app.IAppDeleteObserver;
import com.synerio.smartpos.manager.app.IAppInstallObserver;
import com.synerio.smartpos.manager.app.IAppManager;
import com.synerio.smartpos.manager.system.INetwork;
import com.synerio.smartpos.manager.system.ISystemManager;
import com.synerio.smartpos.manager.system.ISystemUIOperate;
import com.synerio.smartpos.manager.system.ITeleListener;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SystemInterfaceService extends Service {
    private static final String TAG = "SimSystemService";

    public static final ComponentName COMPONENT = new ComponentName("com.synerio.possystemservice",
            "com.synerio.smartpos.systemservice.SystemInterfaceService");

    public static final String UI_HOME = "home";
    public static final String UI_RECENTS = "recents";
    public static final String UI_POWER_KEY = "powerKey";
    public static final String UI_CONTROL_BAR = "controlBar";

    /* Manager numbers of getManager. */
    private static final int APP_MANAGER = 1;
    private static final int SYSTEM_MANAGER = 2;
    private static final int SYSTEMUI_OPERATE = 5;
    private static final int NETWORK_MANAGER = 8;

    /* General commands, after the model's base (a multiple of 10000000) is taken off. */
    private static final int CMD_BASE_UNIT = 10000000;
    private static final int GENERAL_SLEEP_OR_WAKEUP = 200431;
    private static final int GENERAL_SHUTDOWN = 201226;

    /* Results, as android.content.pm.PackageManager's install and delete codes. */
    private static final int SUCCEEDED = 1;
    private static final int INSTALL_FAILED_INVALID_APK = -2;
    private static final int INSTALL_FAILED_INVALID_URI = -3;
    private static final int DELETE_FAILED_INTERNAL_ERROR = -1;

    /* updateTms results. */
    private static final int TMS_PATH_NULL = -1;
    private static final int TMS_FILE_NOT_EXIST = -2;
    private static final int TMS_NO_MATCH = -3;
    private static final int TMS_UPDATE_FAILED = -5;

    private static final String SETTING_MOBILE_DATA = "mobile_data";
    private static final String PROP_USB_STATE = "sys.usb.state";
    private static final String OPERATOR_NAME = "Simulated network";
    private static final int SIM_SLOTS = 2;

    private static final String ACTION_SHOW_NAVBAR = "android.intent.action.display_navigationbar";
    private static final String ACTION_HIDE_NAVBAR = "android.intent.action.hide_navigationbar";

    private static final Object LOCK = new Object();
    private static final ExecutorService BINDER_THREAD = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "sim-system-service");
        t.setDaemon(true);
        return t;
    });
    private static final Map<String, String> sInstalled = new HashMap<>();
    private static final Set<String> sDisabledUi = new HashSet<>();
    private static boolean sPoweredOff;
    private static boolean sAsleep;
    private static int sRebootCount;
    private static String sFirmwareUpdate;
    private static String sBootLogo;
    private static String sBootAnimation;
    private static long sClockOffsetMs;
    private static boolean sNavigationBarShown = true;
    private static int sDataSlot;
    private static ITeleListener sTeleListener;
    private static int sInstallSessionId;

    private final ICloudService.Stub mCloudService = new CloudService();
    private final IAppManager.Stub mAppManager = new AppManager();
    private final ISystemManager.Stub mSystemManager = new SystemManager();
    private final ISystemUIOperate.Stub mSystemUi = new SystemUi();
    private final INetwork.Stub mNetwork = new Network();

    private final BroadcastReceiver mNavigationBarReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            synchronized (LOCK) {
                sNavigationBarShown = ACTION_SHOW_NAVBAR.equals(intent.getAction());
            }
        }
    };

    // ---- host-facing ----

    public static boolean isPoweredOff() {
        synchronized (LOCK) {
            return sPoweredOff;
        }
    }

    public static int getRebootCount() {
        synchronized (LOCK) {
            return sRebootCount;
        }
    }

    /** @return the path of the last system image applied, null if none */
    public static String getFirmwareUpdate() {
        synchronized (LOCK) {
            return sFirmwareUpdate;
        }
    }

    public static String getBootLogo() {
        synchronized (LOCK) {
            return sBootLogo;
        }
    }

    public static String getBootAnimation() {
        synchronized (LOCK) {
            return sBootAnimation;
        }
    }

    /** The terminal's wall clock, as last set by setSysTime. */
    public static long currentTimeMillis() {
        synchronized (LOCK) {
            return System.currentTimeMillis() + sClockOffsetMs;
        }
    }

    /** @param key one of UI_HOME, UI_RECENTS, UI_POWER_KEY, UI_CONTROL_BAR */
    public static boolean isDisabled(String key) {
        synchronized (LOCK) {
            return sDisabledUi.contains(key);
        }
    }

    public static boolean isNavigationBarShown() {
        synchronized (LOCK) {
            return sNavigationBarShown;
        }
    }

    public static void reset() {
        synchronized (LOCK) {
            sInstalled.clear();
            sDisabledUi.clear();
            sPoweredOff = false;
            sAsleep = false;
            sRebootCount = 0;
            sFirmwareUpdate = null;
            sBootLogo = null;
            sBootAnimation = null;
            sClockOffsetMs = 0;
            sNavigationBarShown = true;
            sDataSlot = 0;
            sTeleListener = null;
        }
    }

    // ---- the service ----

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter(ACTION_SHOW_NAVBAR);
        filter.addAction(ACTION_HIDE_NAVBAR);
        registerReceiver(mNavigationBarReceiver, filter, Context.RECEIVER_EXPORTED);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mNavigationBarReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mCloudService;
    }

    /** Calls back the clients in order, on the service's own thread. */
    private static void runAsBinderThread(Runnable r) {
        BINDER_THREAD.execute(r);
    }

    private class CloudService extends ICloudService.Stub {
        @Override
        public IBinder getManager(int type) {
            switch (type) {
                case APP_MANAGER:
                    return mAppManager;
                case SYSTEM_MANAGER:
                    return mSystemManager;
                case SYSTEMUI_OPERATE:
                    return mSystemUi;
                case NETWORK_MANAGER:
                    return mNetwork;
                default:
                    return null;
            }
        }

        @Override
        public int generalMethod(int cmd, byte[] in, byte[] out, byte[] extra) {
            return runGeneral(cmd, in, out);
        }

        @Override
        public int generalMethodWithCallback(int cmd, byte[] in, byte[] out, byte[] extra,
                                             final IGeneralCallback callback) {
            final int ret = runGeneral(cmd, in, out);
            if (ret == 0 && callback != null) {
                final String state;
                synchronized (LOCK) {
                    state = sPoweredOff ? "off" : (sAsleep ? "asleep" : "awake");
                }
                runAsBinderThread(() -> {
                    try {
                        callback.callbackMethod(state.getBytes(StandardCharsets.US_ASCII));
                    } catch (RemoteException e) {
                        Log.e(TAG, "general callback failed", e);
                    }
                });
            }
            return ret;
        }

        /**
         * Shutdown powers the terminal off. Sleep or wake up: in[0] 0 sleeps, 1 wakes; out[0] gets
         * 1 when awake. Other commands are unknown (-1).
         */
        private int runGeneral(int cmd, byte[] in, byte[] out) {
            int offset = cmd % CMD_BASE_UNIT;
            synchronized (LOCK) {
                if (offset == GENERAL_SHUTDOWN) {
                    Log.i(TAG, "shutting down");
                    sPoweredOff = true;
                    return 0;
                }
                if (offset == GENERAL_SLEEP_OR_WAKEUP) {
                    if (in == null || in.length < 1 || (in[0] != 0 && in[0] != 1)) {
                        return -1;
                    }
                    sAsleep = in[0] == 0;
                    if (out != null && out.length > 0) {
                        out[0] = (byte) (sAsleep ? 0 : 1);
                    }
                    return 0;
                }
            }
            Log.w(TAG, "unknown general command " + cmd);
            return -1;
        }
    }

    private class AppManager extends IAppManager.Stub {
        @Override
        public void installApp(final String apkPath, final IAppInstallObserver observer, String callerPackageName) {
            Log.i(TAG, "install " + apkPath + " for " + callerPackageName);
            runAsBinderThread(() -> {
                String pkg = null;
                int code;
                String msg;
                int session;
                synchronized (LOCK) {
                    session = ++sInstallSessionId;
                }
                if (apkPath == null || !new File(apkPath).isFile()) {
                    code = INSTALL_FAILED_INVALID_URI;
                    msg = "no file at " + apkPath;
                } else {
                    PackageInfo info = getPackageManager().getPackageArchiveInfo(apkPath, 0);
                    if (info == null || info.packageName == null) {
                        code = INSTALL_FAILED_INVALID_APK;
                        msg = "not an APK";
                    } else {
                        pkg = info.packageName;
                        synchronized (LOCK) {
                            sInstalled.put(pkg, apkPath);
                        }
                        code = SUCCEEDED;
                        msg = "success";
                    }
                }
                try {
                    observer.onProgressChanged(session, 1.0f);
                    observer.onInstallFinished(pkg, code, msg);
                } catch (RemoteException e) {
                    Log.e(TAG, "install observer failed", e);
                }
            });
        }

        @Override
        public void uninstallApp(final String packageName, final IAppDeleteObserver observer) {
            runAsBinderThread(() -> {
                boolean removed;
                synchronized (LOCK) {
                    removed = sInstalled.remove(packageName) != null;
                }
                try {
                    observer.onDeleteFinished(packageName, removed ? SUCCEEDED : DELETE_FAILED_INTERNAL_ERROR,
                            removed ? "success" : "not installed");
                } catch (RemoteException e) {
                    Log.e(TAG, "delete observer failed", e);
                }
            });
        }
    }

    private class SystemManager extends ISystemManager.Stub {
        /** type 1: a system image; the terminal reboots into it. */
        @Override
        public void updateSystem(String path, int type) {
            if (type != 1 || path == null || !new File(path).isFile()) {
                Log.w(TAG, "updateSystem refused: " + path + " type " + type);
                return;
            }
            synchronized (LOCK) {
                sFirmwareUpdate = path;
                sRebootCount++;
            }
        }

        /** A .png/.bmp/.jpg file is the boot logo, a .zip the boot animation. */
        @Override
        public int updateTms(String path) {
            if (path == null || path.isEmpty()) {
                return TMS_PATH_NULL;
            }
            File file = new File(path);
            if (!file.isFile()) {
                return TMS_FILE_NOT_EXIST;
            }
            String name = file.getName().toLowerCase(Locale.ROOT);
            boolean logo = name.endsWith(".png") || name.endsWith(".bmp") || name.endsWith(".jpg");
            boolean animation = name.endsWith(".zip");
            if (!logo && !animation) {
                return TMS_NO_MATCH;
            }
            if (file.length() == 0) {
                return TMS_UPDATE_FAILED;
            }
            synchronized (LOCK) {
                if (logo) {
                    sBootLogo = path;
                } else {
                    sBootAnimation = path;
                }
            }
            return 0;
        }

        @Override
        public boolean executeCmd(String cmd) {
            Log.i(TAG, "executeCmd: " + cmd);
            if (cmd == null) {
                return false;
            }
            String[] arg = cmd.trim().split("\\s+");
            if (arg.length == 2 && "reboot".equals(arg[0]) && "-p".equals(arg[1])) {
                synchronized (LOCK) {
                    sPoweredOff = true;
                }
                return true;
            }
            if (arg.length == 3 && "setprop".equals(arg[0])) {
                SystemProperties.set(arg[1], arg[2]);
                return true;
            }
            // Only logged: unlike Android's am force-stop, which stops the named package, this
            // stub leaves the package running and always reports true for any package name.
            if (arg.length == 3 && "am".equals(arg[0]) && "force-stop".equals(arg[1])) {
                Log.i(TAG, "stopped " + arg[2]);
                return true;
            }
            // No permission is granted here, unlike Android's pm grant; arg[3] is ignored and the
            // result only says whether the package was installed through this service or is known
            // to the PackageManager.
            if (arg.length == 4 && "pm".equals(arg[0]) && "grant".equals(arg[1])) {
                // pm fails for a package the terminal does not have.
                return isKnownPackage(arg[2]);
            }
            return false;
        }

        @Override
        public void reboot() {
            synchronized (LOCK) {
                sRebootCount++;
            }
        }

        @Override
        public void SetUsbCdcEnable(boolean enable) {
            SystemProperties.set(PROP_USB_STATE, enable ? "only_acm_tty" : "mtp");
        }

        @Override
        public void setAirPlaneModeOn(boolean on) {
            Settings.Global.putInt(getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, on ? 1 : 0);
            sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", on));
            reportNetwork();
        }

        /** Reports the current state at once, then every change. */
        @Override
        public void setTeleListener(ITeleListener listener) {
            synchronized (LOCK) {
                sTeleListener = listener;
            }
            reportNetwork();
        }

        @Override
        public void stopTeleListener() {
            synchronized (LOCK) {
                sTeleListener = null;
            }
        }

        @Override
        public int switchDataNetwork(int slot) {
            if (slot < 0 || slot >= SIM_SLOTS) {
                return -1;
            }
            synchronized (LOCK) {
                sDataSlot = slot;
            }
            reportNetwork();
            return 0;
        }

        /** dateTime is exactly yyyyMMddHHmmss, local time. */
        @Override
        public boolean setSysTime(String dateTime) {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT);
            format.setLenient(false);
            ParsePosition pos = new ParsePosition(0);
            Date date = dateTime == null ? null : format.parse(dateTime, pos);
            if (date == null || pos.getIndex() != dateTime.length()) {
                return false;
            }
            synchronized (LOCK) {
                sClockOffsetMs = date.getTime() - System.currentTimeMillis();
            }
            return true;
        }
    }

    private class SystemUi extends ISystemUIOperate.Stub {
        @Override
        public boolean enableHome(boolean disable) {
            return setDisabled(UI_HOME, disable);
        }

        @Override
        public boolean enableRecv(boolean disable) {
            return setDisabled(UI_RECENTS, disable);
        }

        @Override
        public boolean enablePowerKey(boolean disable) {
            return setDisabled(UI_POWER_KEY, disable);
        }

        @Override
        public boolean enableControlBar(boolean disable) {
            return setDisabled(UI_CONTROL_BAR, disable);
        }

        private boolean setDisabled(String key, boolean disable) {
            synchronized (LOCK) {
                if (disable) {
                    sDisabledUi.add(key);
                } else {
                    sDisabledUi.remove(key);
                }
            }
            return true;
        }
    }

    private class Network extends INetwork.Stub {
        @Override
        public void setDataEnabled(boolean enabled) {
            Settings.Global.putInt(getContentResolver(), SETTING_MOBILE_DATA, enabled ? 1 : 0);
            reportNetwork();
        }

        @Override
        public void setDataRoamingEnabled(boolean enabled) {
            Settings.Global.putInt(getContentResolver(), Settings.Global.DATA_ROAMING, enabled ? 1 : 0);
            reportNetwork();
        }
    }

    private boolean isKnownPackage(String pkg) {
        synchronized (LOCK) {
            if (sInstalled.containsKey(pkg)) {
                return true;
            }
        }
        try {
            getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Tells the listener the service state, the data state and the signal strength. Data is
     * connected when mobile data is on and airplane mode off; the radio is off in airplane mode.
     */
    private void reportNetwork() {
        final ITeleListener listener;
        final Map<String, String> state = new HashMap<>();
        final Map<String, String> strength = new HashMap<>();
        boolean airplane = Settings.Global.getInt(getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
        boolean data = Settings.Global.getInt(getContentResolver(), SETTING_MOBILE_DATA, 1) != 0;
        boolean roaming = Settings.Global.getInt(getContentResolver(), Settings.Global.DATA_ROAMING, 0) != 0;
        synchronized (LOCK) {
            listener = sTeleListener;
            state.put("dataSlot", String.valueOf(sDataSlot));
            strength.put("dataSlot", String.valueOf(sDataSlot));
        }
        if (listener == null) {
            return;
        }
        state.put("dataEnabled", String.valueOf(data));
        state.put("roamingEnabled", String.valueOf(roaming));
        state.put("dataState", (data && !airplane) ? "CONNECTED" : "DISCONNECTED");
        strength.put("level", airplane ? "0" : "4");
        final int serviceState = airplane ? ServiceState.STATE_POWER_OFF : ServiceState.STATE_IN_SERVICE;
        runAsBinderThread(() -> {
            try {
                listener.onServiceStateChanged(serviceState, airplane ? "" : OPERATOR_NAME);
                listener.onStateChanged(state);
                listener.onStrengthChanged(strength);
            } catch (RemoteException e) {
                Log.e(TAG, "tele listener failed", e);
            }
        });
    }
}
