/*
 * Thin wrapper over android.util.Log with one fixed tag, silent while GlobalConfig.LOG_LEVEL is 0
 * or below.
 */
package com.dalmelia.apdemo.util;

import android.util.Log;

/**
 * Log helper; messages are written while GlobalConfig.LOG_LEVEL is above 0.
 */
public class LogMgr {
    private static final String TAG = "apdemo";

    public static void d(String msg) {
        if (GlobalConfig.LOG_LEVEL > 0) {
            // String.valueOf turns a null message into the text "null".
            Log.d(TAG, String.valueOf(msg));
        }
    }

    public static void e(String msg) {
        if (GlobalConfig.LOG_LEVEL > 0) {
            Log.e(TAG, String.valueOf(msg));
        }
    }
}
