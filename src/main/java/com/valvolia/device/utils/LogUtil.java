package com.valvolia.device.utils;

import android.util.Log;

/**
 * Every method routes through log, which prints only when isLoggable is true.
 */
public class LogUtil {

    private LogUtil() {
    }

    private static final String DEFAULT_TAG = "AppLogger";
    /**
     * This is a compile-time false, so no call here produces output until it is changed to true.
     */
    private static final boolean isLoggable = false;

    /**
     * Send a {@link Log#VERBOSE} log message.
     *
     * @param msg The message you would like logged.
     */
    public static void v(String tag, String msg) {
        log(Log.VERBOSE, tag, msg, null);
    }

    /**
     * Send a {@link Log#DEBUG} log message.
     *
     * @param msg The message you would like logged.
     * @see #d(String, String)
     */
    public static void d(String msg) {
        // The one-argument forms exist only for d and i, and they use DEFAULT_TAG. v, w and e
        // always need a tag.
        d(DEFAULT_TAG, msg);
    }

    /**
     * Send a {@link Log#DEBUG} log message.
     *
     * @param msg The message you would like logged.
     */
    public static void d(String tag, String msg) {
        log(Log.DEBUG, tag, msg, null);
    }

    /**
     * Send a {@link Log#INFO} log message.
     *
     * @param msg The message you would like logged.
     * @see #i(String, String)
     */
    public static void i(String msg) {
        i(DEFAULT_TAG, msg);
    }

    /**
     * Send a {@link Log#INFO} log message.
     *
     * @param msg The message you would like logged.
     */
    public static void i(String tag, String msg) {
        log(Log.INFO, tag, msg, null);
    }

    /**
     * Send a {@link Log#WARN} log message.
     *
     * @param msg The message you would like logged.
     */
    public static void w(String tag, String msg) {
        log(Log.WARN, tag, msg, null);
    }

    /**
     * Send an {@link Log#ERROR} log message.
     *
     * @param msg The message you would like logged.
     */
    public static void e(String tag, String msg) {
        log(Log.ERROR, tag, msg, null);
    }

    /**
     * Send an {@link Log#ERROR} log message and log the exception.
     *
     * @param msg The message you would like logged.
     */
    public static void e(String tag, String msg, Throwable tr) {
        log(Log.ERROR, tag, msg, tr);
    }

    private static void log(int type, String tag, String msg, Throwable tr) {
        if (isLoggable) {
            printLog(type, tag, msg, tr);
        }
    }

    /**
     * 打印日志
     */
    private static void printLog(int type, String tag, String msg, Throwable tr) {
        // tr is null for every call except e with a Throwable. Android's Log accepts a null
        // throwable.
        switch (type) {
            case Log.VERBOSE:
                Log.v(tag, msg, tr);
                break;
            case Log.DEBUG:
                Log.d(tag, msg, tr);
                break;
            case Log.INFO:
                Log.i(tag, msg, tr);
                break;
            case Log.WARN:
                Log.w(tag, msg, tr);
                break;
            case Log.ERROR:
                Log.e(tag, msg, tr);
                break;
            // Unknown levels are logged at debug rather than dropped.
            default:
                Log.d(tag, msg, tr);
                break;
        }
    }
}
