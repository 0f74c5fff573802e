package com.valvitra.common;

import android.util.Log;

/**
 * The robot SDK's logging, under one tag unless the caller gives its own.
 */
public class DLog {
    private static final String TAG = "RobotSDK";

    public static void v(String message) {
        Log.v(TAG, message);
    }

    public static void w(String message) {
        Log.w(TAG, message);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    public static void e(String format, Object... args) {
        Log.e(TAG, String.format(format, args));
    }
}
