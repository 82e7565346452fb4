/*
 * A static logging front that passes each call to whichever LibLog instance is stored in _log,
 * tagged with the matching LibLog.Level. While _log is null, every call does nothing. The flags
 * are computed once, when the class loads, from the build type and from Log.isLoggable for the tag
 * "LibLogger".
 */
package com.talletia.mifavor.weather.sdk.logger;

import android.os.Build;
import android.util.Log;

/**
 * 日志打印。
 */
public class LibLogger {
    public static final String TAG = "LibLogger";

    /**
     * 用户封装调试等级日志.
     */
    public static final boolean DEBUG = "eng".equals(Build.TYPE) || "userdebug".equals(Build.TYPE);

    /**
     * 设置的调试等级是否输出DEBUG打印.
     */
    public static final boolean LOGGABLE_DBG = Log.isLoggable(TAG, Log.DEBUG);

    /**
     * 设置的调试等级是否输出DEBUG打印（包含了是否开启调试等级）.
     */
    public static final boolean LOGGABLE_RESTCORE = Log.isLoggable(TAG, Log.DEBUG) && DEBUG;

    /**
     * Copies LOGGABLE_DBG when the class loads. Changing the log-level property afterwards does
     * not change it.
     */
    public static final boolean DEBUG_STATS = LOGGABLE_DBG;

    /**
     * This is the sink for every method below. Until a caller assigns it, each call returns after
     * the null check, so nothing is logged. Assigning null switches logging off again.
     */
    public static LibLog _log;

    /**
     * Each two-argument overload delegates with a null throwable. The three-argument form does the
     * null check and the forwarding.
     */
    public static void v(String tag, String msg) {
        v(tag, msg, null);
    }

    public static void v(String tag, String msg, Throwable e) {
        if (_log != null) {
            _log.log(LibLog.Level.VERBOSE, tag, msg, e);
        }
    }

    public static void d(String tag, String msg) {
        d(tag, msg, null);
    }

    public static void d(String tag, String msg, Throwable e) {
        if (_log != null) {
            _log.log(LibLog.Level.DEBUG, tag, msg, e);
        }
    }

    public static void i(String tag, String msg) {
        i(tag, msg, null);
    }

    public static void i(String tag, String msg, Throwable e) {
        if (_log != null) {
            _log.log(LibLog.Level.INFO, tag, msg, e);
        }
    }

    public void w(String tag, String msg) {
        w(tag, msg, null);
    }

    public static void w(String tag, String msg, Throwable e) {
        if (_log != null) {
            _log.log(LibLog.Level.WARNING, tag, msg, e);
        }
    }

    public static void e(String tag, String msg) {
        e(tag, msg, null);
    }

    public static void e(String tag, String msg, Throwable e) {
        if (_log != null) {
            _log.log(LibLog.Level.ERROR, tag, msg, e);
        }
    }

    public static void a(String tag, String msg) {
        a(tag, msg, null);
    }

    public static void a(String tag, String msg, Throwable e) {
        if (_log != null) {
            _log.log(LibLog.Level.ASSERT, tag, msg, e);
        }
    }

    public static void wtf(String tag, String msg) {
        wtf(tag, msg, null);
    }

    public static void wtf(String tag, String msg, Throwable e) {
        if (_log != null) {
            _log.log(LibLog.Level.WTF, tag, msg, e);
        }
    }
}
