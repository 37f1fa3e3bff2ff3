/*
 * Writes debug and error lines to logcat under one fixed tag; the two-argument d joins message and
 * argument with no separator.
 */
package com.eltenix.utils;

import android.util.Log;

public class Logcat {
    private static final String TAG = "EltenixAudio";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void d(String msg, String arg) {
        Log.d(TAG, msg + arg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
