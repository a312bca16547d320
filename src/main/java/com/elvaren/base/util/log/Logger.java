/*
 * Static wrapper over android.util.Log. Error and warning calls always write, while info, verbose,
 * debug and trace write only while the static debugMode flag is true.
 */
package com.elvaren.base.util.log;

import android.util.Log;

/**
 * Static logger. Errors and warnings are always written; the rest only in debug mode.
 */
public class Logger {
    private static final String TAG = "Pictail";
    /**
     * True until setDebugMode(false), so every level is written by default.
     */
    private static boolean debugMode = true;

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static void e(String msg) {
        // String.valueOf turns a null message into the text "null", which android.util.Log would
        // otherwise refuse.
        Log.e(TAG, String.valueOf(msg));
    }

    public static void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void info(String msg) {
        if (debugMode) Log.i(TAG, String.valueOf(msg));
    }

    public static void log(String msg) {
        if (debugMode) Log.v(TAG, String.valueOf(msg));
    }

    public static void log(String tag, String msg) {
        if (debugMode) Log.v(tag, String.valueOf(msg));
    }

    public static void debug(String msg) {
        if (debugMode) Log.d(TAG, String.valueOf(msg));
    }

    public static void debug(String tag, String msg) {
        if (debugMode) Log.d(tag, String.valueOf(msg));
    }

    /**
     * Logs the class, method and line that called it.
     */
    public static void trace() {
        // Verbose level under the default tag.
        if (debugMode) Log.v(TAG, caller());
    }

    /**
     * Skips every frame belonging to Logger. If Foo.bar calls trace, the stack runs caller, trace,
     * Foo.bar, so "Foo.bar:" plus its line is returned.
     */
    private static String caller() {
        StackTraceElement[] stack = new Throwable().getStackTrace();
        for (StackTraceElement element : stack) {
            if (!element.getClassName().equals(Logger.class.getName())) {
                return element.getClassName() + "." + element.getMethodName() + ":" + element.getLineNumber();
            }
        }
        // Reached only if every frame is Logger's own.
        return "";
    }
}
