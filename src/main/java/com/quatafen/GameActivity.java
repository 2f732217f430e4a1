/*
 * Starts the game: the static block loads the native library "game" when the class loads, and
 * onCreate stores this activity in NativeUtility, shows the engine's view, creates the orientation
 * and config singletons and initializes ads. Permission results go on to PBApplication, which
 * hands them to each registered responder.
 */
package com.quatafen;

import android.app.Activity;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

/**
 * The game's activity: loads the engine's native library, shows the engine's view and sets the
 * bridge going.
 */
public class GameActivity extends Activity {

    static {
        System.loadLibrary("game");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NativeUtility.setCocos2dActivity(this);
        setContentView(new UnityPlayer(this));
        PBOrientationHelper.getInstance();
        PBAppConfig.getInstance();
        MobileAdsHandler.getInstance().initialize();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PBApplication.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
