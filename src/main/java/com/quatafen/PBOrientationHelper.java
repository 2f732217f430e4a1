/*
 * Saves the current screen rotation to shared preferences and notifies registered observers
 * whenever the display changes. The private constructor registers a DisplayManager listener, so
 * the first getInstance call starts tracking. On each change the listener reads the activity's
 * default display rotation, stores it under one or two keys, and then calls every observer in
 * turn.
 */
package com.quatafen;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.view.Display;
import android.view.Surface;

import java.util.ArrayList;

public class PBOrientationHelper { 

    public interface OrientationChangeObserver{
        void onOrientationDidChange();
    }


    /**
     * Observers in the order they were added; addOrientationChangeObserver keeps out duplicates.
     */
    ArrayList<OrientationChangeObserver> orientationChangeObservers = new ArrayList<OrientationChangeObserver>();

    private volatile static PBOrientationHelper pbOrientationHelper;

    public static PBOrientationHelper getInstance() {
        if (pbOrientationHelper == null) {
            synchronized (PBOrientationHelper.class) {
                if (pbOrientationHelper == null) {
                    pbOrientationHelper = new PBOrientationHelper();
                }
            }
        }
        return pbOrientationHelper;
    }

    private PBOrientationHelper() {
        registerDisplayListener();
    }

    /**
     * A null handler makes the display callbacks run on the looper of the thread that registers
     * the listener, which here is the first caller of getInstance.
     */
    void registerDisplayListener(){
        DisplayManager.DisplayListener displayListener = new DisplayManager.DisplayListener() {
            @Override
            public void onDisplayAdded(int displayId) {

            }

            @Override
            public void onDisplayRemoved(int displayId) {

            }

            @Override
            public void onDisplayChanged(int displayId) {

                // A change that arrives while no activity is available is dropped, with nothing
                // stored and no observer called.
                if (NativeUtility.getCocos2dActivity() == null) {
                    return;
                }

                Display display = NativeUtility.getCocos2dActivity().getWindowManager().getDefaultDisplay();
                int cocosNewOrientation = display.getRotation();

                // Only ROTATION_90 and ROTATION_270 update the landscape key, so that key keeps
                // the last landscape rotation. The screen key takes every rotation, including 0
                // and 180.
                switch (cocosNewOrientation){
                    case Surface.ROTATION_90 :case Surface.ROTATION_270 :
                        PBSharedPreferences.getInstance().setIntForKey("KiddopiaLandscapeOrientation",display.getRotation());
                        break;
                }
                PBSharedPreferences.getInstance().setIntForKey("KiddopiaScreenOrientation",display.getRotation());

                notifyOrientationChangeEvent();
                PBLogger.log("Orientation changed : " + display.getRotation());
            }
        };

        DisplayManager displayManager = (DisplayManager) PBApplication.getInstance().getSystemService(Context.DISPLAY_SERVICE);
        displayManager.registerDisplayListener(displayListener,null);
    }

    /**
     * Iterates the live list, so an observer must not add or remove observers from inside its
     * callback.
     */
    void notifyOrientationChangeEvent(){
        for(OrientationChangeObserver observer : orientationChangeObservers){
            observer.onOrientationDidChange();
        }
    }

    public void addOrientationChangeObserver(OrientationChangeObserver observer){
        if (!orientationChangeObservers.contains(observer)) {
            orientationChangeObservers.add(observer);
        }
    }

    public void removeOrientationChangeObserver(OrientationChangeObserver observer){
        if (orientationChangeObservers.contains(observer)) {
            orientationChangeObservers.remove(observer);
        }
    }
}
