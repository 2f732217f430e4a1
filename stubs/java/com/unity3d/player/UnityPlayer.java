/*
 * Stand-in for the game engine (Unity), a host that is not rebuilt here: its view is a plain
 * FrameLayout, and UnitySendMessage prints what the engine would receive to the log.
 */
package com.unity3d.player;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {

    public UnityPlayer(Context context) {
        super(context);
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
