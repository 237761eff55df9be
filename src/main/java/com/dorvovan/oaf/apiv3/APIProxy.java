package com.dorvovan.oaf.apiv3;

import android.content.Context;

/**
 * Entry point of the SDK: hands out the one {@link DeviceEngine} of this process.
 */
public class APIProxy {

    private static DeviceEngine sDeviceEngine;

    private APIProxy() {
    }

    /**
     * Returns the engine, creating it on the first call. Later calls may pass null: the engine
     * keeps the application context it was created with.
     */
    public static synchronized DeviceEngine getDeviceEngine(Context context) {
        if (sDeviceEngine == null) {
            sDeviceEngine = new DeviceEngineImpl(context);
        }
        return sDeviceEngine;
    }
}
