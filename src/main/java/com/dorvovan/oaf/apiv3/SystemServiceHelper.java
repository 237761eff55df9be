/*
 * Binds to a separate system service and hands out AIDL proxies for its sub-managers, plus a
 * pass-through for its general command calls. One shared instance holds the connection state. init
 * starts the bind, and the ServiceConnection stores the cloud-service proxy when it arrives and
 * reports to any waiting OnPlatformInitListener. The getters then ask that proxy for sub-manager
 * binders by type code and cache them. On disconnect each cached proxy is dropped and a new bind
 * is scheduled, while command numbers are built from a per-device base read from system properties
 * at class load.
 */
package com.dorvovan.oaf.apiv3;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.platform.OnPlatformInitListener;
import com.synerio.smartpos.manager.ICloudService;
import com.synerio.smartpos.manager.IGeneralCallback;
import com.synerio.smartpos.manager.app.IAppManager;
import com.synerio.smartpos.manager.system.INetwork;
import com.synerio.smartpos.manager.system.ISystemManager;
import com.synerio.smartpos.manager.system.ISystemUIOperate;

public class SystemServiceHelper {
    /**
     * Given to the init listener when bindService refuses; its value -1 is the same one the
     * execute methods return on any exception.
     */
    public static final int INVALID_PARAM = -1;

    public static final int RETURN_SUCC = 0;
    public static final int RETURN_FAIL = -2;
    public static final int RETURN_NOT_PERMIS = -13;

    /**
     * Type codes passed to the cloud service's getManager to choose which sub-manager binder it
     * returns.
     */
    private final static int SYSTEM_MANAGER = 2;
    private final static int APP_MANAGER = 1;
    private final static int SYSTEMUI_OPRERATE = 5;
    private final static int SYSTEMNETWORK_OPRERATE = 8;

    /**
     * Computed once at class load from system properties, so both command constants below depend
     * on the device. With a base of 30000000, CMD_SLEEPORWAKEUP is 30200431 and CMD_RECHARGE_CAP
     * is (30000000 + 220316) * 10 + 1 = 302203161. On an unrecognised model the base is 0, so they
     * become 200431 and 2203161.
     */
    private static final int CMD_BASE = getCMDBASE();
    public static final int CMD_SLEEPORWAKEUP = CMD_BASE + 200430 + 1;
    public static final int CMD_RECHARGE_CAP = (CMD_BASE + 220316) * 10 + 1;

    private static SystemServiceHelper sInstance = null;

    /**
     * Cached sub-manager proxies, each filled lazily by its getter and reset to null on
     * disconnect, since a proxy from a dead binder cannot be reused.
     */
    private INetwork networkManager;
    private ISystemManager systemManager;
    private IAppManager appManager;
    private ISystemUIOperate systemUIOperate;
    private ICloudService mICloudService;
    private OnPlatformInitListener platformListener;
    private Context mContext;
    /**
     * Set before a bind is requested, so a listener-based init that arrives meanwhile waits for
     * the connection instead of binding a second time. Cleared when bindService refuses or the
     * service disconnects.
     */
    private boolean isBindingService = false;

    private  SystemServiceHelper() {}

    /**
     * Lazily creates the single shared instance under the class lock, so concurrent first calls
     * still get the same object.
     */
    public static SystemServiceHelper getInstance() {
        synchronized (SystemServiceHelper.class) {
            if (sInstance == null) {
                sInstance = new SystemServiceHelper();
            }
            return sInstance;
        }
    }

    /**
     * Binds without a listener and keeps only the application context, so an Activity passed in is
     * not held for the life of the process.
     */
    public void init(Context context) {
        if (context == null) {
            LogUtils.debug("SystemServiceHelper init, context == null, return");
            return;
        }
        mContext = context.getApplicationContext();
        if (mContext == null) {
            return;
        }
        try {
            isBindingService = true;
            doBindService();
        } catch (Exception e) {
            LogUtils.error("SystemServiceHelper init error", e);
        }
    }

    /**
     * The listener is stored first, so whichever path finishes the bind reports to it. If a bind
     * is already under way and connected, success is reported now; if it is under way but not yet
     * connected, onServiceConnected reports later. Otherwise a fresh bind starts here, and a null
     * listener returns at once without binding.
     */
    public void init(Context context, OnPlatformInitListener listener) {
        LogUtils.debug("SystemServiceHelper init, isBinding:{}", isBindingService);
        if (listener == null) {
            LogUtils.debug("listener == null, return");
            return;
        }
        platformListener = listener;
        if (isBindingService) {
            if (mICloudService != null) {
                callbackPlatformListener(RETURN_SUCC);
            } else {
                LogUtils.debug("wait for bind service successful");
                return;
            }
        } else {
            // With no context nothing can be bound, so the listener is told RETURN_FAIL (-2)
            // straight away.
            if(context == null) {
                callbackPlatformListener(RETURN_FAIL);
                return;
            }
            mContext = context.getApplicationContext();
            try {
                isBindingService = true;
                doBindService();
            } catch (Exception e) {
                LogUtils.error("SystemServiceHelper init error", e);
            }
        }
    }

    /**
     * Reports once and then clears the listener, so a later connection or failure never calls the
     * same listener a second time.
     */
    private void callbackPlatformListener(int result) {
        if (platformListener != null) {
            platformListener.onPlatformInitResult(result);
            platformListener = null;
        }
    }

    /**
     * Targets the service by explicit package and class name, and BIND_AUTO_CREATE starts it if it
     * is not running. On success the result arrives later through mConnection.
     */
    private void doBindService() {
        LogUtils.debug("start bind system service");
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.synerio.possystemservice", "com.synerio.smartpos.systemservice.SystemInterfaceService"));
        boolean bindService = mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        if( !bindService ) {
            LogUtils.error("bind system service fail");
            // bindService returned false, so no connection callback will ever come. The listener
            // is told with INVALID_PARAM (-1), and a later init may bind again.
            isBindingService = false;
            callbackPlatformListener(INVALID_PARAM);
        }
    }

    private final ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder boundService) {
            LogUtils.info("system service onServiceConnected : {}", name);
            // Only the top-level proxy is kept here; sub-managers are fetched on demand by the
            // getters.
            mICloudService = ICloudService.Stub.asInterface(boundService);
            if (platformListener != null) {
                callbackPlatformListener(RETURN_SUCC);
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            LogUtils.info("onServiceDisconnected -> {}", name);
            LogUtils.info("re-bind system service");
            // Clears the flag and every cached proxy, then binds again after 5 seconds on the main
            // thread. Until that reconnects, the getters return null and the execute methods
            // return -1.
            isBindingService = false;
            mICloudService = null;
            systemManager = null;
            appManager = null;
            systemUIOperate = null;
            networkManager = null;
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        doBindService();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 5000L);

        }
    };

    public ICloudService getICloudService() {
        return mICloudService;
    }

    /**
     * Returns the cached proxy or asks the service for the binder of type SYSTEM_MANAGER. When the
     * service is not connected, getManager yields null, asInterface turns that into null, and
     * nothing is cached, so the next call tries again.
     */
    public ISystemManager getSystemManager() {
        try {
            if(systemManager != null) {
                return systemManager;
            }
            systemManager = ISystemManager.Stub.asInterface(getManager(SYSTEM_MANAGER));
            return systemManager;
        } catch (Exception e) {
            LogUtils.error("getSystemManager error", e);
            return null;
        }
    }

    /**
     * Same lazy fetch-and-cache as getSystemManager, using type APP_MANAGER.
     */
    public IAppManager getAppManager() {
        try {
            if (appManager != null) {
                return appManager;
            }
            appManager = IAppManager.Stub.asInterface(this.getManager(APP_MANAGER));
            return appManager;
        } catch (Exception e) {
            LogUtils.error("getAppManager error", e);
            return null;
        }
    }

    /**
     * Same lazy fetch-and-cache, using type SYSTEMUI_OPRERATE.
     */
    public ISystemUIOperate  getSystemUIManager() {
        try {
            if (systemUIOperate != null) {
                return systemUIOperate;
            }
            systemUIOperate = ISystemUIOperate.Stub.asInterface(getManager(SYSTEMUI_OPRERATE));
            return systemUIOperate;
        } catch (Exception e) {
            LogUtils.error("getSystemUIManager error", e);
            return null;
        }
    }


    /**
     * Same lazy fetch-and-cache, using type SYSTEMNETWORK_OPRERATE.
     */
    public INetwork getNetworkManager(){
        try {
            if (networkManager != null) {
                return networkManager;
            }
            networkManager = INetwork.Stub.asInterface(getManager(SYSTEMNETWORK_OPRERATE));
            return networkManager;
        } catch (Exception e) {
            LogUtils.error("getNetworkManager error", e);
            return null;
        }
    }

    /**
     * Forwards to the service's general method, where out comes before extraIn in the remote call,
     * unlike in this method's parameters. Any exception is logged and turned into -1, including
     * the NullPointerException thrown when the service is not yet connected.
     */
    public int executeGeneralMethod(int cmd, byte[] in, byte[] extraIn, byte[] out) {
        try {
            int ret = mICloudService.generalMethod(cmd, in, out, extraIn);
            LogUtils.debug("generalMethod ret:{}", ret);
            return ret;
        } catch (Exception e) {
            LogUtils.error("executeGeneralMethod error", e);
            return -1;
        }
    }

    /**
     * Same as executeGeneralMethod, but also hands the callback to the service; the int returned
     * is the remote call's own result.
     */
    public int executeGeneralMethodWithCallback(int cmd, byte[] in, byte[] extraIn, byte[] out, final IGeneralCallback callback){
        try {
            int ret = mICloudService.generalMethodWithCallback(cmd, in, out, extraIn, callback);
            LogUtils.debug("generalMethodWithCallback ret:{}", ret);
            return ret;
        } catch (Exception e) {
            LogUtils.error("executeGeneralMethodWithCallback error", e);
            return -1;
        }
    }

    /**
     * A positive value in the base-command property is returned as it is, without scaling.
     * Otherwise the model comes from the type property, falling back to the product model, and
     * each recognised model maps to a base from 1000 to 8000 that is multiplied by 10000; a model
     * mapped to 3000 yields 30000000. Only the first comparison ignores case, and any other model
     * gives 0.
     */
    public static int getCMDBASE() {
        int pro = Utils.getPropertyInt("ro.xgd.pss.basecmd");
        if(pro > 0){
            return pro;
        }
        String model = Utils.getProperty("ro.product.model", "");
        String xgdmodel = Utils.getProperty("ro.xgd.type", model);

        if("N5s".equalsIgnoreCase(xgdmodel) || "N6".equals(xgdmodel)) {
            pro = 3000;
        }
        else if ("N5".equals(xgdmodel)) {
            pro = 1000;
        }
        else if ("N86".equals(xgdmodel)) {
            pro = 5000;
        }
        else if ("N3".equals(xgdmodel)) {
            pro = 2000;
        }
        else if ("F900".equals(xgdmodel)) {
            pro = 4000;
        }
        else if("N5PRO".equals(xgdmodel)){
            pro = 6000;
        }
        else if("UN20".equals(xgdmodel)){
            pro = 7000;
        }
        else if("N82".equals(xgdmodel)|| "N6S".equals(xgdmodel)){
            pro = 8000;
        }
        else{
            pro = 0;
        }
        return pro * 10000;
    }

    /**
     * Returns null rather than throwing when the service is not connected, which is what lets the
     * getters report null.
     */
    private IBinder getManager(int mType) throws RemoteException {
        if (mICloudService == null) {
            LogUtils.error("bind service not ready");
            return null;
        }
        return mICloudService.getManager(mType);
    }

}
