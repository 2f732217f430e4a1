/*
 * Loads and shows three kinds of full-screen Google Mobile Ads (interstitial, rewarded and
 * rewarded interstitial) through one shared instance. Each load method picks a test or production
 * ad unit by isSandbox and stores the loaded ad in a field; interstitial and rewarded loads also
 * attach a revenue listener and retry after a delay when they fail. The show methods run on the
 * current activity's UI thread, store the caller's listener, attach one shared
 * FullScreenContentCallback and set a showing flag. That callback uses the flags to tell which ad
 * ended, forwards events to the stored listener, and on dismissal clears the ad and loads a
 * replacement. initialize sets child-directed request tags before starting the SDK, and its
 * completion starts the first rewarded load.
 */
package com.quatafen;

import android.os.Bundle;
import android.os.Handler;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback;
import com.ironsource.mediationsdk.IronSource;

import java.util.concurrent.TimeUnit;

public class MobileAdsHandler {

    /**
     * Shared instance handed out by getInstance; it stays null until the first call creates it.
     */
    private static MobileAdsHandler adManager = null;
    /**
     * TimeUnit.SECONDS.toMillis turns these 180 s into the 180,000 ms delay passed to
     * Handler.postDelayed in both retry paths.
     */
    private final long numSecondsBeforeRetry = 3 * 60; // 3 minutes before we try to re-fetch an ad

    /**
     * Each flag is set right after show() and cleared in onAdDismissedFullScreenContent or
     * onAdFailedToShowFullScreenContent, which handle one type each time, interstitial first.
     */
    boolean showingInterstitial = false;
    boolean showingRewardedAd = false;
    boolean showingRewardedInterstitial = false;
    //Analytics
    private static final String TYPE_KEY = "Type";
    /**
     * Values stored under TYPE_KEY in the AdStart and AdDismissed analytics events; rewarded
     * interstitial ads log neither event.
     */
    private static final String INTERSTITIAL_TYPE = "Interstitial";
    private static final String REWARDED_TYPE = "Rewarded";
    private static final String AD_DISMISSED_EVENT = "AdDismissed";
    private static final String AD_START_EVENT = "AdStart";

    /**
     * Each load method picks the test id of its kind when isSandbox is true and the production id
     * otherwise.
     */
    private static final String PRODUCTION_INTERSTITIAL_AD_UNIT_ID = "YOUR_PRODUCTION_INTERSTITIAL_AD_UNIT_ID";
    private static final String TEST_INTERSTITIAL_AD_UNIT_ID = "ca-app-pub-3940256099942544/1033173712";
    private static final String PRODUCTION_REWARDED_AD_UNIT_ID = "YOUR_PRODUCTION_REWARDED_AD_UNIT_ID";
    private static final String TEST_REWARDED_AD_UNIT_ID = "ca-app-pub-3940256099942544/5224354917";
    private static final String PRODUCTION_REWARDED_INTERSTITIAL_AD_UNIT_ID = "YOUR_PRODUCTION_REWARDED_INTERSTITIAL_AD_UNIT_ID";
    private static final String TEST_REWARDED_INTERSTITIAL_AD_UNIT_ID = "ca-app-pub-3940256099942544/5354046379";

    private AdRequest interstitialAdRequest;
    /**
     * A non-null value means a loaded interstitial that has not been shown yet;
     * isInterstitialAdReady reports exactly this. It is cleared on dismissal, on a failed show and
     * by refreshAds.
     */
    private InterstitialAd interstitialAd;

    private AdRequest rewardedAdRequest;
    /**
     * Loaded rewarded ad waiting to be shown; it follows the same set-on-load, clear-after-show
     * rules as interstitialAd.
     */
    private RewardedAd rewardedAd;

    /**
     * Filled by loadRewardedInterstitialAd; the dismissal, failed-show and refreshAds paths clear
     * it.
     */
    private RewardedInterstitialAd rewardedInterstitialAd;
    /**
     * Read only to choose ad unit ids and for logging in initialize.
     */
    private boolean isSandbox;
    /**
     * Listener passed to the most recent show call that found an ad ready. The shared callback and
     * the reward listener report to it. It is replaced on each such show and never cleared, so it
     * keeps the last caller after dismissal.
     */
    private MobileAdsListener mobileAdsListener;

    /**
     * Creates the instance on the first call and returns the same object afterwards.
     */
    public static MobileAdsHandler getInstance() {
        if (adManager == null) {
            synchronized (MobileAdsHandler.class) {
                adManager = new MobileAdsHandler();
            }
        }
        return adManager;
    }

    MobileAdsHandler() {
    }

    /**
     * Runs its work on the current activity's UI thread, so the call returns before the SDK is
     * configured or started.
     */
    public void initialize() {
        PBApplication.getCurrentActivity().runOnUiThread(() -> {
            PBLogger.log("[MobileAdsHandler::initialize] Sandbox: " + isSandbox);

            // Rebuilds the existing configuration with toBuilder so its other settings are kept.
            // Because it is set before MobileAds.initialize, both tags apply to every later ad
            // request made here.
            MobileAds.setRequestConfiguration(
                    MobileAds.getRequestConfiguration()
                            .toBuilder()
                            .setTagForChildDirectedTreatment(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE)
                            .setTagForUnderAgeOfConsent(RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_TRUE)
                            .build());

            // Passes the same child-directed and do-not-sell signals to the IronSource mediation
            // SDK before the Mobile Ads SDK starts.
            IronSource.setMetaData("is_child_directed","YES");
            IronSource.setMetaData("do_not_sell","YES");

            // Initialize the Google Mobile Ads SDK.
            MobileAds.initialize(PBApplication.getInstance(), new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                    PBLogger.log("");
                    // Only the rewarded ad is preloaded at startup; interstitial and rewarded
                    // interstitial ads wait for refreshAds or for a show call that finds nothing
                    // ready.
                    loadRewardedAd();
                }
            });
        });
    }

    /**
     * Builds a fresh AdRequest on each call. On success it stores the ad and attaches a revenue
     * listener. On failure it clears the ad and schedules another call after 180 s, repeating
     * every 3 minutes until a load succeeds.
     */
    public void loadInterstitialAd() {
        PBLogger.log("");
        String adUnitId;
        if (isSandbox) {
            adUnitId = TEST_INTERSTITIAL_AD_UNIT_ID;
        } else {
            adUnitId = PRODUCTION_INTERSTITIAL_AD_UNIT_ID;
        }

        InterstitialAd.load(PBApplication.getInstance(), adUnitId,
                new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        PBLogger.log("onAdLoaded");
                        interstitialAd = ad;
                        // Fires each time the ad earns revenue and forwards the amount to
                        // analytics as an ad_revenue event.
                        interstitialAd.setOnPaidEventListener(new OnPaidEventListener() {
                            @Override
                            public void onPaidEvent(AdValue adValue) {
                                //Spend Reporting
                                Bundle bundle = new Bundle();
                                bundle.putString("ad_platform", "ADMob");
                                bundle.putString("currency",adValue.getCurrencyCode());
                                // Micros are millionths of the currency unit, so 1,500,000 micros
                                // is stored as 1.5.
                                bundle.putDouble("value",adValue.getValueMicros() / 1000000.0f);
                                KiddopiaAnalytics.getInstance().trackEventWithBundle("ad_revenue",bundle);
                            }
                        });
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        super.onAdFailedToLoad(loadAdError);
                        interstitialAdRequest = null;
                        interstitialAd = null;
                        PBLogger.log("onAdFailedToLoad : " + loadAdError.getMessage());
                        // Handler() binds to the Looper of the thread running this callback, so
                        // the retry runs on that same thread.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                loadInterstitialAd();
                            }
                        }, TimeUnit.SECONDS.toMillis(numSecondsBeforeRetry));
                    }
                });
    }

    public boolean isInterstitialAdReady() {
        PBLogger.log(": " + (interstitialAd != null));
        return interstitialAd != null;
    }


    /**
     * Works on the UI thread. If an ad is ready, it shows it and logs AdStart. If not, it starts a
     * load and tells the listener right away instead of waiting.
     */
    public void showInterstitialAd(final MobileAdsListener listener) {
        PBLogger.log("");
        PBApplication.getCurrentActivity().runOnUiThread(() -> {
            if (interstitialAd != null) {
                // Must be stored before show(), because the shared callback reports only to
                // mobileAdsListener, not to the listener parameter.
                mobileAdsListener = listener;
                interstitialAd.setImmersiveMode(true);
                interstitialAd.setFullScreenContentCallback(fullScreenContentCallback);
                interstitialAd.show(PBApplication.getCurrentActivity());

                Bundle bundle = new Bundle();
                bundle.putString(TYPE_KEY, INTERSTITIAL_TYPE);
                KiddopiaAnalytics.getInstance().trackEventWithBundle(AD_START_EVENT, bundle);

                // Set after show() on the same UI thread, so the flag is already true when the
                // dismissal or failure callback runs on that thread.
                showingInterstitial = true;
            } else {
                // A later call can find this ad ready. mobileAdsListener stays as it was, because
                // only the listener parameter is notified here.
                loadInterstitialAd();
                // No ad ready: report onAdNotReady followed by onAdDismiss
                listener.onAdNotReady();
                listener.onAdDismiss();
            }
        });
    }

    public boolean isRewardedAdReady() {
        PBLogger.log(": " + (rewardedAd != null));
        return rewardedAd != null;
    }

    /**
     * Works like showInterstitialAd, but also adds game and subGame to the AdStart event and
     * reports an earned reward through onAdSuccess.
     */
    public void showRewardedAd(String game, String subGame, final MobileAdsListener listener) {
        PBLogger.log("showRewardedAd");
        PBApplication.getCurrentActivity().runOnUiThread(() -> {
            if (rewardedAd != null) {
                mobileAdsListener = listener;
                rewardedAd.setFullScreenContentCallback(fullScreenContentCallback);
                rewardedAd.setImmersiveMode(true);
                rewardedAd.show(PBApplication.getCurrentActivity(), new OnUserEarnedRewardListener() {
                    @Override
                    public void onUserEarnedReward(RewardItem rewardItem) {
                        // Uses the field, not the parameter; they are the same object unless
                        // another show call replaced the field before the reward arrived.
                        mobileAdsListener.onAdSuccess();
                    }
                });

                Bundle bundle = new Bundle();
                bundle.putString(TYPE_KEY, REWARDED_TYPE);
                bundle.putString("Game", game);
                bundle.putString("SubGame", subGame);
                KiddopiaAnalytics.getInstance().trackEventWithBundle(AD_START_EVENT, bundle);

                showingRewardedAd = true;
            } else {
                loadRewardedAd();
                // No ad ready: report onAdNotReady followed by onAdDismiss
                listener.onAdNotReady();
                listener.onAdDismiss();
            }
        });
    }

    /**
     * Same load-and-retry pattern as loadInterstitialAd. A failed load leaves rewardedAd as it
     * was, and success overwrites it with the new ad.
     */
    public void loadRewardedAd() {
        String adUnitId;
        if (isSandbox) {
            adUnitId = TEST_REWARDED_AD_UNIT_ID;
        } else {
            adUnitId = PRODUCTION_REWARDED_AD_UNIT_ID;
        }

        PBLogger.log("[MobileAdsHandler::loadRewardedAd] AdUnitId: " + adUnitId);
        RewardedAd.load(PBApplication.getInstance(), adUnitId, new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                PBLogger.log("[MobileAdsHandler::loadRewardedAd] Failed: " + loadAdError.toString());
                rewardedAdRequest = null;
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        loadRewardedAd();
                    }
                }, TimeUnit.SECONDS.toMillis(numSecondsBeforeRetry));
            }

            @Override
            public void onAdLoaded(RewardedAd ad) {
                super.onAdLoaded(ad);
                PBLogger.log("[MobileAdsHandler::loadRewardedAd] Loaded");
                rewardedAd = ad;
                ad.setOnPaidEventListener(new OnPaidEventListener() {
                    @Override
                    public void onPaidEvent(AdValue adValue) {
                        //Spend Reporting
                        Bundle bundle = new Bundle();
                        bundle.putString("ad_platform", "ADMob");
                        bundle.putString("currency",adValue.getCurrencyCode());

                        // Same micros-to-units conversion as the interstitial listener: 2,000,000
                        // micros becomes 2.0.
                        bundle.putDouble("value",adValue.getValueMicros() / 1000000.0f);
                        PBLogger.log("Micros value is "+ adValue.getValueMicros());
                        PBLogger.log("Value for "+ adValue.getValueMicros()/1e6f);
                        KiddopiaAnalytics.getInstance().trackEventWithBundle("ad_revenue",bundle);

                    }
                });
            }
        });
    }

    /**
     * Only stores the loaded ad; unlike the other two kinds, it attaches no revenue listener and
     * does not retry when loading fails.
     */
    public void loadRewardedInterstitialAd() {
        PBLogger.log("");
        String adUnitId;
        if (isSandbox) {
            adUnitId = TEST_REWARDED_INTERSTITIAL_AD_UNIT_ID;
        } else {
            adUnitId = PRODUCTION_REWARDED_INTERSTITIAL_AD_UNIT_ID;
        }

        RewardedInterstitialAd.load(PBApplication.getInstance(), adUnitId,
                new AdRequest.Builder().build(), new RewardedInterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(RewardedInterstitialAd ad) {
                        super.onAdLoaded(ad);
                        rewardedInterstitialAd = ad;
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        super.onAdFailedToLoad(loadAdError);
                    }
                });
    }

    /**
     * On the UI thread, drops all three loaded ads and requests new ones. The showing flags are
     * left alone, so an ad on screen still gets its dismissal handling.
     */
    public void refreshAds() {
        PBLogger.log("");
        PBApplication.getCurrentActivity().runOnUiThread(() -> {
            interstitialAd = null;
            rewardedAd = null;
            rewardedInterstitialAd = null;
            loadInterstitialAd();
            loadRewardedAd();
            loadRewardedInterstitialAd();
        });
    }


    /**
     * One callback object shared by every ad shown here. The showing flags tell which ad it refers
     * to, checked in the order interstitial, rewarded interstitial, rewarded.
     */
    private FullScreenContentCallback fullScreenContentCallback = new FullScreenContentCallback() {
        @Override
        public void onAdClicked() {
            PBLogger.log("Ad was clicked.");
        }

        @Override
        public void onAdDismissedFullScreenContent() {
            PBLogger.log("Ad dismissed fullscreen content.");
            // The listener is told before the ad is cleared and a replacement load starts.
            if (mobileAdsListener != null) {
                mobileAdsListener.onAdDismiss();
            }
            if (showingInterstitial) {
                interstitialAd = null;
                showingInterstitial = false;

                Bundle bundle = new Bundle();
                bundle.putString(TYPE_KEY, INTERSTITIAL_TYPE);
                KiddopiaAnalytics.getInstance().trackEventWithBundle(AD_DISMISSED_EVENT, bundle);
                loadInterstitialAd();
            } else if (showingRewardedInterstitial) {
                rewardedInterstitialAd = null;
                showingRewardedInterstitial = false;

                loadRewardedInterstitialAd();
            } else if (showingRewardedAd) {
                rewardedAd = null;
                showingRewardedAd = false;

                Bundle bundle = new Bundle();
                bundle.putString(TYPE_KEY, REWARDED_TYPE);
                KiddopiaAnalytics.getInstance().trackEventWithBundle(AD_DISMISSED_EVENT, bundle);

                loadRewardedAd();
            }
        }

        @Override
        public void onAdFailedToShowFullScreenContent(AdError adError) {
            PBLogger.log("Ad failed to show fullscreen content.");
            if (showingInterstitial) {
                interstitialAd = null;
                showingInterstitial = false;
            } else if (showingRewardedInterstitial) {
                rewardedInterstitialAd = null;
                showingRewardedInterstitial = false;
            } else if (showingRewardedAd) {
                rewardedAd = null;
                showingRewardedAd = false;
            }
            if (mobileAdsListener != null) {
                mobileAdsListener.onAdError();
            }
        }

        @Override
        public void onAdImpression() {
            PBLogger.log("Ad recorded an impression.");
        }

        @Override
        public void onAdShowedFullScreenContent() {
            PBLogger.log("Ad showed fullscreen content.");
            if (mobileAdsListener != null) {
                mobileAdsListener.onAdLaunched();
            }
        }
    };
}
