/*
 * Wraps Firebase Remote Config in a lazily created singleton that refreshes itself and answers
 * typed lookups. The constructor sets a minimum fetch interval and starts a one-thread scheduler
 * that calls updateFromServerWithTimeout immediately and then every 300 s. Each successful
 * fetch-and-activate marks the config active and sends a Unity message to GameManager. The getters
 * return the activated value when keyExist finds the key and the caller's default otherwise.
 * forceUpdate fetches past the cache and then activates through the same path.
 */
package com.quatafen;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.unity3d.player.UnityPlayer;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class PBAppConfig {

    private static PBAppConfig pbAppConfig = null;
    /**
     * timeout starts at this 5 s, and each scheduled run sets it to kRefreshTimeout (120 s).
     */
    private final static int kInitialTimeout = 5; // 5 seconds
    private final static int kRefreshInterval = 300; // 5 minutes
    /**
     * The 720 s minimum fetch interval is longer than the 300 s schedule, so a fetch within 720 s
     * of the last one is served from cache, not the server; forceUpdate fetches past it.
     */
    private final static int kCacheExpirationInterval = 720; // 12 minutes
    private final static int kRefreshTimeout =  2 * 60; // 2 minutes
    private static int timeout = kInitialTimeout;
    FirebaseRemoteConfig mFirebaseRemoteConfig;
    private boolean isActive = false;

    /**
     * The second null check inside the lock stops a thread that waited for the lock from creating
     * a second instance.
     */
    public static PBAppConfig getInstance() {
        if (pbAppConfig == null) {
            synchronized (PBAppConfig.class) {
                if (pbAppConfig == null) {
                    pbAppConfig = new PBAppConfig();
                }
            }
        }
        return pbAppConfig;
    }

    /**
     * Creating the instance also starts the periodic refresh, so the first getInstance call begins
     * fetching.
     */
    private PBAppConfig() {
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(kCacheExpirationInterval)
                .build();
        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);
        startUpdates();
    }

    void startUpdates() {
        // Each call creates its own single-thread scheduler. With an initial delay of 0, the first
        // run starts at once and later runs follow every 300 s.
        ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
        // Fetch the remote config every 5 minutes
        Runnable runnable = () -> {
            timeout = kRefreshTimeout;
            updateFromServerWithTimeout( null);
        };
        scheduler.scheduleAtFixedRate(runnable, 0, kRefreshInterval, TimeUnit.SECONDS);
    }

    /**
     * The callback runs after both success and failure, so a caller waiting on it always
     * continues. Only success sets isActive and sends the Unity message.
     */
    public void updateFromServerWithTimeout( OnConfigFetched onConfigFetched) {
        mFirebaseRemoteConfig.fetchAndActivate().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                PBLogger.log(mFirebaseRemoteConfig.toString());
                isActive = true;
                if(onConfigFetched!=null) {
                    onConfigFetched.onConfigFetched();
                }
                UnityPlayer.UnitySendMessage("GameManager", "OnRemoteConfigUpdate","RemoteConfigUpdated");
            } else {
                PBLogger.log("Firebase remote config fetch failed.");
                if(onConfigFetched!=null)
                    onConfigFetched.onConfigFetched();
            }
        });
    }

    /**
     * Getters fall back to their default only when the key is missing from getAll.
     */
    public boolean keyExist(String key){
        if (mFirebaseRemoteConfig.getAll().containsKey(key)) return true;
        else return false;
    }

    public String stringValueForKey(String key,String defval){
        if (keyExist(key)) {
            return mFirebaseRemoteConfig.getString(key);
        }
        else return defval;
    }
    public String jsonStringForKey(String key,String defval){
        return stringValueForKey(key,defval);
    }

    public boolean boolValueForKey(String key,boolean defval){
        if (keyExist(key)) {
            return mFirebaseRemoteConfig.getBoolean(key);
        }
        else return defval;
    }
    /**
     * The cast keeps only the low 32 bits, so a stored 4294967297 is returned as 1.
     */
    public int intValueForKey(String key,int defval){
        if (keyExist(key)) {
            return (int) mFirebaseRemoteConfig.getLong(key);
        }
        else return defval;
    }
    public long longValueForKey(String key,long defval){
        if (keyExist(key)) {
            return mFirebaseRemoteConfig.getLong(key);
        }
        else return defval;
    }
    /**
     * Returns a double despite the name, read with getDouble.
     */
    public double floatValueForKey(String key,double defval){
        if (keyExist(key)) {
            return mFirebaseRemoteConfig.getDouble(key);
        }
        else return defval;
    }

    /**
     * Becomes true after the first successful fetch-and-activate; a later failure does not set it
     * back to false.
     */
    public boolean getIsActive() {
        return isActive;
    }


    /**
     * fetch(0) ignores the 720 s minimum interval. Whatever the result,
     * updateFromServerWithTimeout then runs fetchAndActivate, which finds the values just fetched
     * in the cache and activates them.
     */
    public void forceUpdate() {
        PBLogger.log("forceUpdate called");
        mFirebaseRemoteConfig.fetch(0).addOnCompleteListener(task -> updateFromServerWithTimeout(null));
    }

    public interface OnConfigFetched{
        void onConfigFetched();
    }
}
