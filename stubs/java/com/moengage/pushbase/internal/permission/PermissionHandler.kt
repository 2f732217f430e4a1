/*
 * Stand-in for the push SDK's permission handling (the SDK is not served here): reports what it
 * is given, the answer and the extras' contents, to Android's log.
 */
package com.moengage.pushbase.internal.permission

import android.content.Context
import android.os.Bundle
import android.util.Log

private const val TAG = "PushBase_Permission"

public fun notifyListeners(isGranted: Boolean) {
    Log.i(TAG, "notifyListeners($isGranted)")
}

public fun onPermissionGranted(context: Context, extras: Bundle?) {
    Log.i(TAG, "onPermissionGranted(${describe(extras)})")
}

public fun onPermissionDenied(context: Context, extras: Bundle?) {
    Log.i(TAG, "onPermissionDenied(${describe(extras)})")
}

@Suppress("DEPRECATION")
private fun describe(extras: Bundle?): String =
    extras?.keySet()?.sorted()?.joinToString(", ") { "$it=${extras.get(it)}" } ?: ""
