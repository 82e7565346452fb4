package cn.dradaria.sdk.util;

import android.util.Log;

/**
 * The account SDK's debug log; ApiClient switches it on or off with the isLog flag.
 */
public class DebugLog {
    private static final String TAG = "NBAccountSDK";

    public static boolean enabled = false;

    public static void setEnabled(boolean enabled) {
        DebugLog.enabled = enabled;
    }

    public static void debug(String message) {
        if (enabled) {
            Log.d(TAG, message);
        }
    }

    public static void info(String message) {
        if (enabled) {
            Log.i(TAG, message);
        }
    }
}
