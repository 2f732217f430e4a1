/*
 * Stand-in for Google Mobile Ads (AdMob), an ad service that is not served or rebuilt here.
 */
package com.google.android.gms.ads.rewarded;

import com.google.android.gms.ads.AdLoadCallback;

public abstract class RewardedAdLoadCallback extends AdLoadCallback<RewardedAd> {
}
