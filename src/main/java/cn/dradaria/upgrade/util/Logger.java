/*
 * Gates the upgrade SDK's log output behind one process-wide switch. Every level checks the switch
 * before calling android.util.Log, and the one-letter methods just forward to the named ones.
 */
package cn.dradaria.upgrade.util;

import android.util.Log;

/**
 * The SDK's log: writes to android.util.Log while enabled (off by default).
 */
public class Logger {

    /**
     * Static, so a single setEnabled call affects every tag in the process.
     */
    private static boolean enabled = false;

    public static void setEnabled(boolean enable) {
        enabled = enable;
    }

    public static void verbose(String tag, String msg) {
        if (enabled) {
            // String.valueOf makes a null message log as the text "null".
            Log.v(tag, String.valueOf(msg));
        }
    }

    public static void debug(String tag, String msg) {
        if (enabled) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void info(String tag, String msg) {
        if (enabled) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void warn(String tag, String msg) {
        if (enabled) {
            Log.w(tag, String.valueOf(msg));
        }
    }

    public static void error(String tag, String msg) {
        if (enabled) {
            Log.e(tag, String.valueOf(msg));
        }
    }

    /**
     * Forwarding keeps these short aliases under the same switch.
     */
    public static void d(String tag, String msg) {
        debug(tag, msg);
    }

    public static void i(String tag, String msg) {
        info(tag, msg);
    }

    public static void w(String tag, String msg) {
        warn(tag, msg);
    }
}
