/*
 * Holds process-wide state for the bridge. onCreate stores the static instance and initializes
 * PBSharedPreferences before any activity exists, then registers itself for lifecycle callbacks so
 * that currentActivity follows the activity most recently created or resumed. GameActivity passes
 * its permission results in, and they fan out to every responder added through
 * addPermissionResultResponder.
 */
package com.quatafen;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * The application: opens the preferences, follows the activity on top and hands each permission
 * result on to the registered responders.
 */
public class PBApplication extends Application implements Application.ActivityLifecycleCallbacks {

    private static PBApplication instance;
    private static Activity currentActivity;
    private final ArrayList<PermissionResultResponder> permissionResultResponders = new ArrayList<PermissionResultResponder>();

    public static PBApplication getInstance() {
        return instance;
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        PBSharedPreferences.getInstance().initialise(this);
        registerActivityLifecycleCallbacks(this);
    }

    public void addPermissionResultResponder(PermissionResultResponder responder) {
        permissionResultResponders.add(responder);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Iterates over a copy, so a responder may add another responder while it is being called
        // without a ConcurrentModificationException. A responder added that way hears only the
        // next result.
        for (PermissionResultResponder responder : new ArrayList<PermissionResultResponder>(permissionResultResponders)) {
            responder.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        currentActivity = activity;
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Clears the field only for the current activity, so an older activity destroyed after a
        // newer one resumed leaves the newer one in place.
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }
}
