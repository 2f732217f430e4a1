/*
 * Tracks the download of Play asset packs by name. startDownload asks the AssetPackManager to
 * fetch a pack. When that fetch task succeeds, it records the pack's first state in assetPacks and
 * registers the shared update listener. The listener then overwrites the pack's entry on every
 * status change, logs it, and reports failure, completion and cancellation to analytics; when a
 * pack waits for Wi-Fi, it shows the cellular-data confirmation instead. downloadProgress,
 * getAssetPackState and downloadError read only that map, so they report 0, UNKNOWN or null for a
 * pack never started or already cancelled, while checkIfResourcesAvailable asks getPackLocation
 * directly.
 */
package com.quatafen;

import android.app.Activity;

import com.google.android.play.core.assetpacks.AssetPackLocation;
import com.google.android.play.core.assetpacks.AssetPackManager;
import com.google.android.play.core.assetpacks.AssetPackManagerFactory;
import com.google.android.play.core.assetpacks.AssetPackState;
import com.google.android.play.core.assetpacks.AssetPackStateUpdateListener;
import com.google.android.play.core.assetpacks.AssetPackStates;
import com.google.android.play.core.assetpacks.model.AssetPackStatus;
import com.google.android.play.core.tasks.OnFailureListener;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.google.android.play.core.tasks.Task;

import java.util.Collections;
import java.util.HashMap;

public class PBDownloadManager {

    /**
     * The one shared instance, created lazily by getInstance on first use.
     */
    private static PBDownloadManager downloadManager;
    public static PBDownloadManager getInstance() {
        if (downloadManager == null) {
            synchronized (PBDownloadManager.class) {
                downloadManager = new PBDownloadManager();
            }
        }
        return downloadManager;
    }
        /**
         * Fetches the AssetPackManager from PBApplication.getInstance(), so the application object
         * must exist before the first getInstance call.
         */
        PBDownloadManager() {
        assetPackManager = AssetPackManagerFactory.getInstance(PBApplication.getInstance());
    }
    /**
     * Holds the last known state for each pack name. startDownload and the update listener write
     * it, and cancelDownload removes entries. It is the only source for the progress and state
     * queries.
     */
    HashMap<String, AssetPackState> assetPacks = new HashMap<String, AssetPackState>();
    AssetPackManager assetPackManager ;
    
    /**
     * Coarse states returned by getAssetPackState. CANCELED packs map to FAILED, and PENDING,
     * NOT_INSTALLED and any other status map to UNKNOWN.
     */
    static final int UNKNOWN = 0;
    static final int DOWNLOADING = 1;
    static final int CANCELLED = 2;
    static final int FAILED = 3;
    static final int COMPLETED = 4;
    
    /**
     * Unregisters the update listener, after which assetPacks no longer follows status changes.
     */
    protected void onDestroy() {
        removeListener();
    }

    /**
     * Called after each successful fetch and after the user accepts the cellular-data dialog.
     */
    void registerListener(){
        assetPackManager.registerListener(assetPackStateUpdateListener);
    }

    void removeListener(){
        assetPackManager.unregisterListener(assetPackStateUpdateListener);
    }

    /**
     * Stores the state before the switch, so the query methods see every status, including those
     * the switch ignores.
     */
    AssetPackStateUpdateListener assetPackStateUpdateListener = state -> {
        assetPacks.put(state.name(),state);
        
        PBLogger.log(" assetPack : " + state.name() + " : " + state.status());
        // A new map for each update, filled only in the cases that send an analytics event.
        HashMap<String, Object> params = new HashMap<String, Object>();
        

        switch (state.status()) {
            case AssetPackStatus.PENDING:
                PBLogger.log( "Pending");
                break;
            case AssetPackStatus.DOWNLOADING:
                state.bytesDownloaded();
                state.totalBytesToDownload();
                
                break;

            case AssetPackStatus.FAILED:
                PBLogger.log(String.valueOf(state.errorCode()));

                params.put("package", state.name());
                params.put("errorCode", String.valueOf(state.errorCode()));
                // Sends the device's free disk space along with the Play error code.
                params.put("freeSpace", PBDevice.getFreeDiskSpaceString());
                KiddopiaAnalytics.getInstance().trackEvent("PADPackageDownloadFailed", params);
                break;

            case AssetPackStatus.COMPLETED:
                PBLogger.log( "");

                params.put("package", state.name());

                KiddopiaAnalytics.getInstance().trackEvent("PADPackageDownloadSuccessful", params);
                break;

            case AssetPackStatus.CANCELED:
                params.put("package", state.name());
                KiddopiaAnalytics.getInstance().trackEvent("PADPackageDownloadCancelled", params);
                break;


            // Asks the user to allow the download over mobile data; see showWifiConfirmationDialog
            // for what happens on each answer.
            case AssetPackStatus.WAITING_FOR_WIFI:
                showWifiConfirmationDialog();
                break;

            case AssetPackStatus.NOT_INSTALLED:
                break;
            case AssetPackStatus.UNKNOWN:
                break;
        }
    };

    /**
     * Returns the pack's assets folder. The result is null when getPackLocation has no location,
     * which is the case when the pack is not on the device.
     */
    private String getAbsoluteAssetPath(String assetPackName) {
        AssetPackLocation assetPackLocation = assetPackManager.getPackLocation(assetPackName);

        if (assetPackLocation == null) {
            PBLogger.log("{ " + assetPackName + " } pack not found");
            return null;
        }
        String assetPath = assetPackLocation.assetsPath();
        PBLogger.log("path found for { " + assetPackName + " } at path : " + assetPath);
        return assetPath;
    }

    /**
     * True only when the pack's files are present on the device. It does not consult assetPacks,
     * so it can be true for a pack this manager never fetched.
     */
    public boolean checkIfResourcesAvailable(final String assetPackName) {
        return getAbsoluteAssetPath(assetPackName) != null;
    }


    /**
     * The fetch is asynchronous, so neither listener runs before this method returns. On failure
     * only the reason is logged and assetPacks is left unchanged.
     */
    public void startDownload(final String assetPackName) {
        final Task<AssetPackStates> states = assetPackManager.fetch(Collections.singletonList(assetPackName));
        states.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception exception) {
               PBLogger.log("Download Failed reason : " + exception.getMessage());
            }
        });
        states.addOnSuccessListener(new OnSuccessListener<AssetPackStates>() {
            @Override
            public void onSuccess(AssetPackStates assetPackStates) {
                PBLogger.log( "Download started : " + assetPackName);
                // Seeds the map from the fetch result, so queries answer before the first listener
                // update arrives.
                assetPacks.put(assetPackName, assetPackStates.packStates().get(assetPackName));
                
                registerListener();
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("package", assetPackName);
                KiddopiaAnalytics.getInstance().trackEvent("PADPackageDownloadStarted", params);
            }
        });
    }

    /**
     * Does nothing for a pack with no recorded state. Otherwise it cancels the download and drops
     * the entry, so queries give UNKNOWN and 0 until a later listener update, such as CANCELED,
     * puts an entry back.
     */
    public void cancelDownload(final String assetPackName) {
        AssetPackState packState = assetPacks.get(assetPackName);
        if (packState == null) {
            return;
        }
        assetPackManager.cancel(Collections.singletonList(assetPackName));
        assetPacks.remove(assetPackName);
    }


    /**
     * Returns a percentage from 0 to 100; for example, 25 MB of 100 MB downloaded gives 25.0.
     * Multiplying by 100f first makes the division floating point. Any other status, or no entry,
     * returns 0.
     */
    public float downloadProgress(final String assetPackName){
        AssetPackState packState = assetPacks.get(assetPackName);
        if (packState == null) {
            return 0f;
        }

        switch (packState.status()) {
            case AssetPackStatus.DOWNLOADING:
            case AssetPackStatus.TRANSFERRING:
            case AssetPackStatus.COMPLETED:
                return (packState.bytesDownloaded() * 100f )/packState.totalBytesToDownload();
                default: return 0;
        }

    }


    /**
     * Returns the user-facing hint only when getAssetPackState reports FAILED, which also covers
     * cancelled packs; otherwise returns null.
     */
    public String downloadError(final String assetPackName){
        int state = getAssetPackState(assetPackName);
        switch (state) {
            case FAILED :
                return "Make sure you are connected to the internet and have sufficient free space on your device.";
        }
        return null;
    }


    /**
     * Maps DOWNLOADING and TRANSFERRING to DOWNLOADING, FAILED and CANCELED to FAILED, and
     * COMPLETED to COMPLETED. Any other status, or a pack with no entry, gives UNKNOWN.
     */
    public int getAssetPackState(final String packName) {
        AssetPackState packState = assetPacks.get(packName);
        if (packState != null) {
            PBLogger.log(packName + " : " + packState.status());
            switch (packState.status()) {
                case AssetPackStatus.DOWNLOADING:
                case AssetPackStatus.TRANSFERRING:
                    return DOWNLOADING;
                case AssetPackStatus.FAILED:
                case AssetPackStatus.CANCELED:
                    return FAILED;

                case AssetPackStatus.COMPLETED:
                    return COMPLETED;

            }
            return UNKNOWN;
        }

        return UNKNOWN;
    }


    /**
     * Shows the Play cellular-data confirmation over the activity from NativeUtility. Only an
     * accepted dialog registers the listener again; a denial is just logged.
     */
    public void showWifiConfirmationDialog() {
        Task<Integer> wifiConfirmationOperation =
                assetPackManager.showCellularDataConfirmation(NativeUtility.getCocos2dActivity());

        wifiConfirmationOperation.addOnSuccessListener(resultCode -> {
            if (resultCode == Activity.RESULT_OK) {
                PBLogger.log( "Confirmation dialog has been accepted.");
                registerListener();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                PBLogger.log("Confirmation dialog has been denied by the user.");
            }
        });

    }


    /**
     * Logs the error and shows a single-button dialog telling the user to reinstall the app.
     */
    public void resourcesNotFoundError(final String gameName) {
        PBLogger.log("Resources Not Found Error.");
        NativeUtility.showDialog("", "Oops, we have detected a problem with this module. Please re-install the app to fix this issue. If the problem persists then please contact support@studio.example", "OK", "", null);
    }
}
