/*
 * Turns an event's parameter map into a Bundle and logs it through FirebaseAnalytics. The context
 * it uses is the PBApplication instance stored in that class's onCreate. getInstance hands out one
 * shared object.
 */
package com.quatafen;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends the app's events, with their parameters, to the analytics service.
 */
public class KiddopiaAnalytics {

    private static KiddopiaAnalytics kiddopiaAnalytics;

    public static KiddopiaAnalytics getInstance() {
        if (kiddopiaAnalytics == null) {
            synchronized (KiddopiaAnalytics.class) {
                kiddopiaAnalytics = new KiddopiaAnalytics();
            }
        }
        return kiddopiaAnalytics;
    }

    /**
     * Whole numbers go as long, other numbers as double, anything else as its text.
     */
    public void trackEvent(String name, HashMap<String, Object> params) {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, Object> param : params.entrySet()) {
            Object value = param.getValue();
            // Integer and Long go as long, so params count=3, ratio=0.5 and package="animals" give
            // long 3, double 0.5 and the string "animals". A null value becomes the string "null"
            // through String.valueOf.
            if (value instanceof Integer || value instanceof Long) {
                bundle.putLong(param.getKey(), ((Number) value).longValue());
            } else if (value instanceof Number) {
                bundle.putDouble(param.getKey(), ((Number) value).doubleValue());
            } else {
                bundle.putString(param.getKey(), String.valueOf(value));
            }
        }
        trackEventWithBundle(name, bundle);
    }

    public void trackEventWithBundle(String name, Bundle params) {
        FirebaseAnalytics.getInstance(PBApplication.getInstance()).logEvent(name, params);
    }
}
