/*
 * Stand-in for the Logger of the maker's base SDK, which no package registry serves. It keeps only
 * the members that the Unity plug-in layer calls and writes them through android.util.Log.
 */
package com.gaa.sdk.base;

import android.util.Log;

public final class Logger {

    private Logger() {
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    public static void e(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
