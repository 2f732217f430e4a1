/*
 * Tests PBDownloadManager against packs laid out in a temporary directory. servePacks writes an
 * animals pack of 400 bytes in two files and a music pack of 50 bytes, points AssetPackManager at
 * the directory through its system property, and reports a Wi-Fi connection. Each test starts the
 * app, starts or cancels a download, then runs the main looper and reads states, progress, errors,
 * dialogs and the FirebaseAnalytics log.
 */
package com.quatafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.play.core.assetpacks.AssetPackManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AssetPacksTest {

    private Path packs;

    @Before
    public void servePacks() throws Exception {
        packs = Files.createTempDirectory("packs");
        Files.createDirectories(packs.resolve("animals/images"));
        Files.write(packs.resolve("animals/images/lion.png"), new byte[300]);
        Files.write(packs.resolve("animals/sounds.bin"), new byte[100]);
        Files.createDirectories(packs.resolve("music"));
        Files.write(packs.resolve("music/song.ogg"), new byte[50]);
        // dropPacks clears this again after each test, because system properties outlive a test
        // and would carry into the next one.
        System.setProperty(AssetPackManager.PACKS_DIR_PROPERTY, packs.toString());
        connectTo(ConnectivityManager.TYPE_WIFI);
    }

    @After
    public void dropPacks() {
        System.clearProperty(AssetPackManager.PACKS_DIR_PROPERTY);
    }

    /**
     * Replaces the active network with a connected one of the given type. The mobile test calls
     * this before AppStart.start so the download meets a mobile connection.
     */
    private static void connectTo(int type) {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Runs posted tasks one at a time and samples state and progress after each. That way
     * intermediate values such as 25 or 75 are caught, not only the final 100. The loop ends once
     * the main looper has nothing queued.
     */
    private static ArrayList<Float> progressUntilDone(PBDownloadManager downloads, String pack, ArrayList<Integer> states) {
        ArrayList<Float> progress = new ArrayList<>();
        while (!shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            states.add(downloads.getAssetPackState(pack));
            progress.add(downloads.downloadProgress(pack));
        }
        return progress;
    }

    @Test
    public void presentPackDownloadsToCompletion() {
        AppStart.start();
        PBDownloadManager downloads = PBDownloadManager.getInstance();
        assertFalse(downloads.checkIfResourcesAvailable("animals"));

        downloads.startDownload("animals");
        ArrayList<Integer> states = new ArrayList<>();
        ArrayList<Float> progress = progressUntilDone(downloads, "animals", states);

        // These values match one file counted as done. The lion image is 300 of 400 bytes, giving
        // 75, and the sounds file is 100 of 400, giving 25.
        assertTrue(progress.contains(25f) || progress.contains(75f));
        assertEquals(100f, progress.get(progress.size() - 1), 0f);
        assertTrue(states.contains(PBDownloadManager.DOWNLOADING));
        assertEquals(PBDownloadManager.COMPLETED, downloads.getAssetPackState("animals"));
        assertTrue(downloads.checkIfResourcesAvailable("animals"));
        assertNull(downloads.downloadError("animals"));
        String events = AppStart.log("FirebaseAnalytics");
        assertTrue(events.contains("PADPackageDownloadStarted package=animals"));
        assertTrue(events.contains("PADPackageDownloadSuccessful package=animals"));
    }

    @Test
    public void missingPackFailsWithItsHintAndErrorCode() {
        AppStart.start();
        PBDownloadManager downloads = PBDownloadManager.getInstance();

        downloads.startDownload("space");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(PBDownloadManager.FAILED, downloads.getAssetPackState("space"));
        assertTrue(downloads.downloadError("space").startsWith("Make sure you are connected to the internet"));
        assertFalse(downloads.checkIfResourcesAvailable("space"));
        // An unknown pack must fail with error code -2 and the connection hint. Its failure event
        // also reports the free space.
        assertTrue(AppStart.log("FirebaseAnalytics").contains("PADPackageDownloadFailed errorCode=-2 freeSpace="));
    }

    @Test
    public void cancelDropsTheStateAndSendsCancelled() {
        AppStart.start();
        PBDownloadManager downloads = PBDownloadManager.getInstance();
        // Cancelling a pack that was never started must leave it UNKNOWN.
        downloads.cancelDownload("music");
        assertEquals(PBDownloadManager.UNKNOWN, downloads.getAssetPackState("music"));

        downloads.startDownload("animals");
        // Two tasks let the download get under way, so the cancel hits a running download.
        shadowOf(Looper.getMainLooper()).runOneTask();
        shadowOf(Looper.getMainLooper()).runOneTask();
        downloads.cancelDownload("animals");
        assertEquals(PBDownloadManager.UNKNOWN, downloads.getAssetPackState("animals"));
        assertEquals(0f, downloads.downloadProgress("animals"), 0f);
        // Idling after the cancel runs whatever was still queued. The pack must still be
        // unavailable afterwards, so late tasks do not bring it back.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(downloads.checkIfResourcesAvailable("animals"));
        assertTrue(AppStart.log("FirebaseAnalytics").contains("PADPackageDownloadCancelled package=animals"));
    }

    @Test
    public void mobileConnectionAsksAndAnAcceptedDownloadFinishes() {
        connectTo(ConnectivityManager.TYPE_MOBILE);
        AppStart.start();
        PBDownloadManager downloads = PBDownloadManager.getInstance();

        downloads.startDownload("music");
        shadowOf(Looper.getMainLooper()).idle();
        // On a mobile connection the download must wait: the state stays UNKNOWN until the
        // dialog's positive button is pressed.
        assertEquals(PBDownloadManager.UNKNOWN, downloads.getAssetPackState("music"));
        assertFalse(downloads.checkIfResourcesAvailable("music"));

        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(PBDownloadManager.COMPLETED, downloads.getAssetPackState("music"));
        // The song file must exist under the location the manager reports; a COMPLETED state alone
        // is not enough.
        assertTrue(new File(downloads.assetPackManager.getPackLocation("music").assetsPath(), "song.ogg").isFile());
    }

    @Test
    public void resourcesNotFoundErrorShowsOneButtonDialog() {
        AppStart.start();
        PBDownloadManager.getInstance().resourcesNotFoundError("animals");
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().startsWith("Oops"));
        assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // A gone negative button matches NativeUtility.showDialog, which leaves that button out
        // when its label is empty.
        assertEquals(android.view.View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
    }
}
