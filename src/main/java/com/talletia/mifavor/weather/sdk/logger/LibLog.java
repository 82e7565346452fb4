package com.talletia.mifavor.weather.sdk.logger;

/**
 * 用于封装日志操作，设置debug打印等级等。
 */
public abstract class LibLog {
    /**
     * debug日志输出等级.
     */
    public static enum Level {
        VERBOSE,
        DEBUG,
        INFO,
        WARNING,
        ERROR,
        ASSERT,
        WTF
    }

    /**
     * Fixed at compile time, unlike LibLogger.DEBUG, which depends on the device build type.
     */
    public static final boolean DEBUG = true;

    /**
     * 用于输入log.
     *
     * @param level     输出日志等级
     * @param tag       日志的Log_Tag
     * @param msg       日志的内容
     * @param throWable 日志的异常
     */
    public abstract void log(Level level, String tag, String msg, Throwable throWable);
}
