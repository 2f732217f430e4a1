/*
 * Stand-in for Firebase Remote Config, which is not served here, and its config server, which
 * can't be had: the server's answer, a JSON object of keys and values, is read from the file that
 * the system property firebase.remoteconfig.answer names. A fetch within the given minimum fetch
 * interval of the last good one is served from what was fetched; a missing or unreadable answer
 * fails the task; activate makes the last fetched values active once.
 */
package com.google.firebase.remoteconfig;

import android.os.SystemClock;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FirebaseRemoteConfig {

    public static final String ANSWER_FILE_PROPERTY = "firebase.remoteconfig.answer";
    private static FirebaseRemoteConfig instance;

    private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();
    private final Map<String, String> activeValues = new HashMap<String, String>();
    private Map<String, String> fetchedValues;
    private long lastGoodFetch = -1;

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
        return Tasks.forResult(null);
    }

    /**
     * Answers true when the fetched values were activated, false when they already were active.
     */
    public synchronized Task<Boolean> fetchAndActivate() {
        Task<Void> fetch = fetch(settings.minimumFetchIntervalInSeconds);
        return fetch.isSuccessful() ? activate() : Tasks.forException(fetch.getException());
    }

    public synchronized Task<Void> fetch(long minimumFetchIntervalInSeconds) {
        long now = SystemClock.elapsedRealtime();
        if (lastGoodFetch >= 0 && now - lastGoodFetch < minimumFetchIntervalInSeconds * 1000) {
            return Tasks.forResult(null);
        }
        try {
            String file = System.getProperty(ANSWER_FILE_PROPERTY);
            if (file == null) {
                throw new IOException("no config answer file is set");
            }
            JSONObject answer = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
            fetchedValues = new HashMap<String, String>();
            for (Iterator<String> keys = answer.keys(); keys.hasNext(); ) {
                String key = keys.next();
                fetchedValues.put(key, answer.get(key).toString());
            }
            lastGoodFetch = now;
            return Tasks.forResult(null);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    public synchronized Task<Boolean> activate() {
        if (fetchedValues == null) {
            return Tasks.forResult(false);
        }
        activeValues.clear();
        activeValues.putAll(fetchedValues);
        fetchedValues = null;
        return Tasks.forResult(true);
    }

    public synchronized Map<String, String> getAll() {
        return new HashMap<String, String>(activeValues);
    }

    public synchronized String getString(String key) {
        String value = activeValues.get(key);
        return value == null ? "" : value;
    }

    public boolean getBoolean(String key) {
        String value = getString(key).trim().toLowerCase();
        return value.equals("true") || value.equals("1") || value.equals("yes") || value.equals("on");
    }

    public long getLong(String key) {
        try {
            return Long.parseLong(getString(key).trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public double getDouble(String key) {
        try {
            return Double.parseDouble(getString(key).trim());
        } catch (NumberFormatException e) {
            return 0D;
        }
    }

    @Override
    public synchronized String toString() {
        return "FirebaseRemoteConfig" + activeValues;
    }
}
