package com.dorvovan.common;

import android.util.Log;

/**
 * The SDK's log: android.util.Log under one tag, messages with {@code {}} placeholders filled by
 * the arguments in order (arguments left over are appended; a Throwable left over is logged with
 * its stack trace).
 */
public class LogUtils {

    private static final String TAG = "DorvovanSdk";

    private LogUtils() {
    }

    public static void debug(String format, Object... args) {
        log(Log.DEBUG, format, args);
    }

    public static void info(String format, Object... args) {
        log(Log.INFO, format, args);
    }

    public static void error(String format, Object... args) {
        log(Log.ERROR, format, args);
    }

    private static void log(int priority, String format, Object... args) {
        Throwable thrown = null;
        StringBuilder sb = new StringBuilder();
        String fmt = String.valueOf(format);
        int argIndex = 0;
        int from = 0;
        int at;
        while (args != null && argIndex < args.length && (at = fmt.indexOf("{}", from)) >= 0) {
            sb.append(fmt, from, at).append(String.valueOf(args[argIndex++]));
            from = at + 2;
        }
        sb.append(fmt.substring(from));
        if (args != null) {
            for (; argIndex < args.length; argIndex++) {
                if (args[argIndex] instanceof Throwable) {
                    thrown = (Throwable) args[argIndex];
                } else {
                    sb.append(' ').append(String.valueOf(args[argIndex]));
                }
            }
        }
        String msg = sb.toString();
        if (thrown != null) {
            msg = msg + '\n' + Log.getStackTraceString(thrown);
        }
        Log.println(priority, TAG, msg);
    }
}
