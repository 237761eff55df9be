package com.dorvovan.oaf.apiv3;

import android.os.SystemProperties;

import com.dorvovan.common.LogUtils;

/**
 * System properties of the terminal (android.os.SystemProperties).
 */
public class Utils {

    private Utils() {
    }

    /**
     * @return the property's value, "" when it is not set
     */
    public static String getProperty(String key) {
        return SystemProperties.get(key);
    }

    /**
     * @return the property's value, def when it is not set or empty
     */
    public static String getProperty(String key, String def) {
        return SystemProperties.get(key, def);
    }

    /**
     * @return the property as an int, 0 when it is not set or not a number
     */
    public static int getPropertyInt(String key) {
        return SystemProperties.getInt(key, 0);
    }

    /**
     * @return true when the property was written
     */
    public static boolean setProperty(String key, String value) {
        try {
            SystemProperties.set(key, value);
            return true;
        } catch (RuntimeException e) {
            LogUtils.error("setProperty {} error:{}", key, e.toString());
            return false;
        }
    }
}
