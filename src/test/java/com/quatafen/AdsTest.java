/*
 * Drives the ad and analytics flow of the started app under Robolectric. Each test resets the
 * singletons through AppStart.start and idles the main looper so posted load callbacks run. heard
 * records what the MobileAdsListener hears as short words. Results are read from readiness flags,
 * MobileAds' RequestConfiguration, and the lines logged under the FirebaseAnalytics and IronSource
 * tags.
 */
package com.quatafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    private final ArrayList<String> heard = new ArrayList<>();
    private final MobileAdsListener listener = new MobileAdsListener() {
        public void onAdLaunched() { heard.add("launched"); }
        public void onAdSuccess() { heard.add("success"); }
        public void onAdError() { heard.add("error"); }
        public void onAdNotReady() { heard.add("notReady"); }
        public void onAdDismiss() { heard.add("dismiss"); }
    };

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void analyticsDeliversEachEventWithItsParameters() {
        AppStart.start();
        HashMap<String, Object> params = new HashMap<>();
        params.put("package", "animals");
        params.put("count", 3);
        params.put("ratio", 0.5);
        KiddopiaAnalytics.getInstance().trackEvent("Played", params);

        // The expected line lists parameters in key order, so the HashMap's iteration order does
        // not show. 3 is an Integer and 0.5 a Double, and they appear as count=3 and ratio=0.5.
        assertTrue(AppStart.log("FirebaseAnalytics").contains("Played count=3 package=animals ratio=0.5"));
    }

    @Test
    public void startInitializesChildDirectedAdsAndLoadsTheRewardedAd() {
        AppStart.start();
        idle();
        MobileAdsHandler ads = MobileAdsHandler.getInstance();

        RequestConfiguration configuration = MobileAds.getRequestConfiguration();
        // Both the child-directed tag and the under-age-of-consent tag must be set. The IronSource
        // log must carry the matching child-directed and do-not-sell flags.
        assertEquals(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE, configuration.getTagForChildDirectedTreatment());
        assertEquals(RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_TRUE, configuration.getTagForUnderAgeOfConsent());
        assertTrue(AppStart.log("IronSource").contains("is_child_directed=YES"));
        assertTrue(AppStart.log("IronSource").contains("do_not_sell=YES"));
        assertTrue(ads.isRewardedAdReady());
        // Only the rewarded ad is expected to be loaded at start. The interstitial is loaded only
        // once a show asks for it, as the next test shows.
        assertFalse(ads.isInterstitialAdReady());
    }

    @Test
    public void rewardedAdShowsRewardsDismissesAndLoadsAgain() {
        AppStart.start();
        idle();
        MobileAdsHandler ads = MobileAdsHandler.getInstance();

        ads.showRewardedAd("Zoo", "Lion", listener);
        idle();

        // One show must report launch, reward success and dismissal in that order. It must also
        // reload, so that after idling the rewarded slot is ready again.
        assertEquals("[launched, success, dismiss]", heard.toString());
        assertTrue(ads.isRewardedAdReady());
        String events = AppStart.log("FirebaseAnalytics");
        assertTrue(events.contains("AdStart Game=Zoo SubGame=Lion Type=Rewarded"));
        assertTrue(events.contains("AdDismissed Type=Rewarded"));
        assertTrue(events.contains("ad_revenue ad_platform=ADMob currency=USD value=0.00249999"));
    }

    @Test
    public void interstitialNotReadyThenLoadedShownAndDismissed() {
        AppStart.start();
        idle();
        MobileAdsHandler ads = MobileAdsHandler.getInstance();

        ads.showInterstitialAd(listener);
        // A show with nothing loaded answers notReady and then dismiss at once, before any idling.
        // It also starts a load, which the idle below completes.
        assertEquals("[notReady, dismiss]", heard.toString());
        idle();
        assertTrue(ads.isInterstitialAdReady());

        heard.clear();
        ads.showInterstitialAd(listener);
        idle();
        assertEquals("[launched, dismiss]", heard.toString());
        assertTrue(ads.isInterstitialAdReady());
        String events = AppStart.log("FirebaseAnalytics");
        assertTrue(events.contains("AdStart Type=Interstitial"));
        assertTrue(events.contains("AdDismissed Type=Interstitial"));
    }

    @Test
    public void adThatFailsToShowIsDroppedFromItsOwnSlot() {
        GameActivity activity = AppStart.start();
        idle();
        MobileAdsHandler ads = MobileAdsHandler.getInstance();
        // With the activity finished, the show must fail. The listener hears only error, the
        // rewarded slot is emptied and showingRewardedAd is false, so no stale ad or flag remains.
        activity.finish();

        ads.showRewardedAd("Zoo", "Lion", listener);
        idle();

        assertEquals("[error]", heard.toString());
        assertFalse(ads.isRewardedAdReady());
        assertFalse(ads.showingRewardedAd);
    }

    @Test
    public void failedLoadWithoutNetworkIsRetriedAfterThreeMinutes() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the start-up load fails. The retry must come exactly 180 seconds
        // later: 179 seconds leave the slot empty and one more second fills it.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        AppStart.start();
        idle();
        MobileAdsHandler ads = MobileAdsHandler.getInstance();
        assertFalse(ads.isRewardedAdReady());

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(179));
        assertFalse(ads.isRewardedAdReady());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(ads.isRewardedAdReady());
    }

    @Test
    public void refreshAdsReloadsAllThree() {
        AppStart.start();
        idle();
        MobileAdsHandler ads = MobileAdsHandler.getInstance();

        ads.refreshAds();
        // refreshAds empties the rewarded slot at once; the reloads complete only on the next
        // idle.
        assertFalse(ads.isRewardedAdReady());
        idle();
        assertTrue(ads.isRewardedAdReady());
        assertTrue(ads.isInterstitialAdReady());
    }
}
