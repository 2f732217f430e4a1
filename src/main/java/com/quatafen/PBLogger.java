package com.quatafen;

import android.util.Log;

/**
 * The bridge's log, written to Android's log under one tag.
 */
public class PBLogger {
    static final String TAG = "PBLogger";

    public static void log(String message) {
        Log.d(TAG, message);
    }
}
