/*
 * Static wrappers for the error, debug and info levels, all with the fixed tag "Logging", so every
 * message sent through them can be found in logcat under that one tag.
 */
package com.ixtabex.main.utils;

import android.util.Log;

/**
 * Writes to android.util.Log under one tag.
 */
public class Logging {

    private static final String TAG = "Logging";

    public static void e(String message) {
        Log.e(TAG, message);
    }

    public static void e(String message, Throwable throwable) {
        Log.e(TAG, message, throwable);
    }

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void i(String message) {
        Log.i(TAG, message);
    }
}
