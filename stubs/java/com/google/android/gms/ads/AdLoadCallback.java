/*
 * Stand-in for Google Mobile Ads (AdMob), an ad service that is not served or rebuilt here.
 */
package com.google.android.gms.ads;

public abstract class AdLoadCallback<AdT> {
    public void onAdLoaded(AdT ad) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
