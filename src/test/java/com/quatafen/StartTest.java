/*
 * Robolectric tests that start the app with AppStart.start() and then check, through the app's
 * static helpers, the activity wiring, preferences kept in two files, disk figures, size text and
 * rotation handling. Device state comes from Robolectric shadows: ShadowStatFs supplies the data
 * directory's block counts and ShadowDisplay the rotation. The main looper is idled after each
 * rotation so that work posted to it runs before the assertions.
 */
package com.quatafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.view.Surface;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowStatFs;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void appStartsFromItsManifestAndSetsTheBridgeGoing() {
        GameActivity activity = AppStart.start();

        assertTrue(PBApplication.getInstance() != null);
        // The same activity instance must come back from both helpers; Activity does not override
        // equals, so assertEquals here checks identity.
        assertEquals(activity, PBApplication.getCurrentActivity());
        assertEquals(activity, NativeUtility.getCocos2dActivity());
        assertTrue(shadowOf(activity).getContentView() instanceof UnityPlayer);
    }

    @Test
    public void preferencesAreWrittenToBothFilesAndReadBack() {
        GameActivity activity = AppStart.start();
        PBSharedPreferences preferences = PBSharedPreferences.getInstance();

        preferences.setBoolForKey("music", true);
        preferences.setStringForKey("name", "Ada");
        preferences.setIntForKey("level", 7);
        preferences.setFloatForKey("volume", 0.5f);

        assertTrue(preferences.getBoolForKey("music", false));
        assertEquals("Ada", preferences.getStringForKey("name", ""));
        assertEquals(7, preferences.getIntForKey("level", 0));
        assertEquals(0.5f, preferences.getFloatForKey("volume", 0f), 0f);
        // An absent key gives back the caller's default, here 3, and containsKey tells it apart
        // from a stored key.
        assertEquals(3, preferences.getIntForKey("absent", 3));
        assertTrue(preferences.containsKey("level"));
        assertFalse(preferences.containsKey("absent"));
        // Only the string and the float are checked in this second file, which is opened on the
        // activity by the name below.
        SharedPreferences unityPrefs = activity.getSharedPreferences(
                "com.quatafen.google.kiddopia.v2.playerprefs", Context.MODE_PRIVATE);
        assertEquals("Ada", unityPrefs.getString("name", ""));
        assertEquals(0.5f, unityPrefs.getFloat("volume", 0f), 0f);
    }

    @Test
    public void storageFiguresComeFromTheDevicesStatFs() {
        AppStart.start();
        // The data directory gets 2,000,000 blocks in all, 1,500,000 free and 1,310,720 available
        // to apps, at 4096 bytes a block in ShadowStatFs.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 2_000_000, 1_500_000, 1_310_720);

        // Free space uses the available count, not the free one: 1,310,720 × 4096 = 5,368,709,120
        // bytes, which is 5,120 MB.
        long free = 1_310_720L * 4096;
        assertEquals(free, PBDevice.getFreeDiskSpace());
        assertEquals("5,120MB", PBDevice.getFreeDiskSpaceString());
        assertEquals("5,120MB", PBDevice.getAvailableInternalMemorySize());
        // Total is 2,000,000 × 4096 = 8,192,000,000 bytes, or 7,812.5 MB, which is cut down to
        // 7,812MB.
        assertEquals("7,812MB", PBDevice.getTotalInternalMemorySize());
        // 5,120 MB is exactly 5 × 1024, so a need of 5 fits and 5.5 does not; an equal amount
        // counts as enough.
        assertTrue(PBDevice.spaceAvailable(5f));
        assertFalse(PBDevice.spaceAvailable(5.5f));
    }

    @Test
    public void formatSizeDividesAtMostTwiceWithThousandsSeparators() {
        // Below 1024 the number stays as it is, with no unit; 1536 / 1024 = 1.5 is cut to 1KB.
        assertEquals("999", PBDevice.formatSize(999));
        assertEquals("1KB", PBDevice.formatSize(1536));
        assertEquals("5,120MB", PBDevice.formatSize(5368709120L));
        // 2^40 bytes divided twice by 1024 is 1,048,576, which is still written in MB because the
        // division stops there.
        assertEquals("1,048,576MB", PBDevice.formatSize(1L << 40));
    }

    @Test
    public void rotationChangeIsStoredAndToldToObservers() {
        AppStart.start();
        ArrayList<String> heard = new ArrayList<>();
        PBOrientationHelper.OrientationChangeObserver observer = () -> heard.add("changed");
        PBOrientationHelper.getInstance().addOrientationChangeObserver(observer);
        // Adding the same observer twice still gives one call per change, as the count of 2 after
        // two rotations shows.
        PBOrientationHelper.getInstance().addOrientationChangeObserver(observer);

        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_270);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_180);
        shadowOf(Looper.getMainLooper()).idle();

        PBSharedPreferences preferences = PBSharedPreferences.getInstance();
        // 270 is a landscape turn and 180 is not, so the screen key follows the last rotation
        // while the landscape key keeps 270.
        assertEquals(Surface.ROTATION_180, preferences.getIntForKey("KiddopiaScreenOrientation", -1));
        assertEquals(Surface.ROTATION_270, preferences.getIntForKey("KiddopiaLandscapeOrientation", -1));
        assertEquals(2, heard.size());

        PBOrientationHelper.getInstance().removeOrientationChangeObserver(observer);
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        shadowOf(Looper.getMainLooper()).idle();
        // After removal the observer hears nothing more, yet the new landscape rotation is still
        // stored.
        assertEquals(2, heard.size());
        assertEquals(Surface.ROTATION_90, preferences.getIntForKey("KiddopiaLandscapeOrientation", -1));
    }
}
