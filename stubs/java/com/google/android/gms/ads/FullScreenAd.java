/*
 * Stand-in for Google Mobile Ads (AdMob), an ad service that is not served or rebuilt here.
 */
package com.google.android.gms.ads;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

/**
 * What the stand-in's full-screen ads share: a load answers later on the main thread, with the ad
 * or, when the device has no network connection, a LoadAdError; show goes through the ad's
 * FullScreenContentCallback (shown, impression), reports the paid event, and dismisses when the ad
 * closes, on the next turn of the main thread. Showing over a finishing activity fails to show,
 * also on the next turn.
 */
public abstract class FullScreenAd {

    public static final int ERROR_CODE_NETWORK_ERROR = 2;
    public static final int ERROR_CODE_APP_NOT_FOREGROUND = 3;
    /** What one shown ad earns, in micros of its currency. */
    static final long VALUE_MICROS_PER_AD = 2500;

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private FullScreenContentCallback fullScreenContentCallback;
    private OnPaidEventListener onPaidEventListener;

    protected static <AdT extends FullScreenAd> void load(Context context, AdT ad, AdLoadCallback<AdT> callback) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivityManager.getActiveNetworkInfo();
        boolean connected = network != null && network.isConnected();
        mainHandler.post(() -> {
            if (connected) {
                callback.onAdLoaded(ad);
            } else {
                callback.onAdFailedToLoad(new LoadAdError(ERROR_CODE_NETWORK_ERROR, "Network error.", "com.google.android.gms.ads"));
            }
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        fullScreenContentCallback = callback;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        onPaidEventListener = listener;
    }

    public void setImmersiveMode(boolean immersiveMode) {
    }

    protected void show(Activity activity, Runnable whileShown) {
        FullScreenContentCallback callback = fullScreenContentCallback;
        if (activity.isFinishing()) {
            mainHandler.post(() -> {
                if (callback != null) {
                    callback.onAdFailedToShowFullScreenContent(new AdError(ERROR_CODE_APP_NOT_FOREGROUND, "The activity is finishing.", "com.google.android.gms.ads"));
                }
            });
            return;
        }
        if (callback != null) {
            callback.onAdShowedFullScreenContent();
            callback.onAdImpression();
        }
        if (onPaidEventListener != null) {
            onPaidEventListener.onPaidEvent(new AdValue("USD", VALUE_MICROS_PER_AD));
        }
        whileShown.run();
        mainHandler.post(() -> {
            if (callback != null) {
                callback.onAdDismissedFullScreenContent();
            }
        });
    }
}
