/*
 * Writes SDK log lines to Android's Log under one tag. Errors are always written, but debug and
 * info lines are written only while enabled is true. When enabled, each message is prefixed with
 * the thread and the caller's file and line.
 */
package cn.dradaria.log;

import android.util.Log;

/**
 * Logger
 * 打印日志
 *
 */
public class Logger {
    private static final String TAG = "NBAccountSDK-mer";

    /**
     * 控制sdk日志的开关
     */
    public static boolean enabled = false;

    private static String callerLocation() {
        StackTraceElement[] parents = Thread.currentThread().getStackTrace();
        if (parents == null)
            return null;

        // Skips native frames, Thread's own frames and Logger's frames, so the first one left is
        // the code that called Logger; a result looks like [main(1):Foo.java:42].
        for (StackTraceElement parent : parents) {
            if (!parent.isNativeMethod() && !parent.getClassName().equals(Thread.class.getName())
                    && !parent.getClassName().equals(Logger.class.getName())) {
                return "[" + Thread.currentThread().getName() + "(" + Thread.currentThread().getId()
                        + "):" + parent.getFileName() + ":" + parent.getLineNumber() + "]";
            }
        }

        return null;
    }

    /**
     * 打印错误信息
     * @param message   错误信息
     */
    public static void error(final String message) {
        // When logging is disabled, errors are still written, but without the caller prefix.
        Log.e(TAG, enabled ? formatMessage(message) : message);
    }

    /**
     * 打印调试信息，其中带有调试tag
     * @param tag
     * @param message
     */
    public static void debug(final String tag, final String message) {
        if (enabled) {
            Log.d(TAG, "[" + tag + "] " + formatMessage(message));
        }
    }
    
    /**
     * 成功信息打印
     * @param message 调试信息
     */
    public static void info(final String message) {
        if (enabled) {
            Log.i(TAG, formatMessage(message));
        }
    }

    static private String formatMessage(final String message) {
        String constant = callerLocation();
        return (constant != null) ? constant + " - " + message : message;
    }

}
