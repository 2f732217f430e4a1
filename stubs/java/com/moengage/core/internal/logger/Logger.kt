/*
 * Stand-in for the push SDK's logger (the SDK is not served here): writes to Android's log.
 */
package com.moengage.core.internal.logger

import android.util.Log

public object Logger {

    private const val TAG = "MoEngage"

    public fun print(message: () -> String) {
        Log.d(TAG, message())
    }

    public fun print(logLevel: Int, throwable: Throwable? = null, message: () -> String) {
        Log.println(if (logLevel == 1) Log.ERROR else Log.DEBUG, TAG, message() + (throwable?.let { " " + Log.getStackTraceString(it) } ?: ""))
    }
}
