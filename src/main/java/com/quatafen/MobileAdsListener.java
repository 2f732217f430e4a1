/*
 * Callbacks through which MobileAdsHandler reports each ad's outcome to callers.
 */
package com.quatafen;

public interface MobileAdsListener {
    void onAdLaunched();

    void onAdSuccess();

    void onAdError();

    void onAdNotReady();

    void onAdDismiss();
}
