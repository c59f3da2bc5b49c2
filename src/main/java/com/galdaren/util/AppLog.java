/*
 * Sends debug messages to Android's log, all under one shared tag.
 */
package com.galdaren.util;

import android.util.Log;

public class AppLog {

    private static final String TAG = "zddaydream";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }
}
