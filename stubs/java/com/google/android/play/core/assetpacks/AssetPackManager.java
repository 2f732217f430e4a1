/*
 * Stand-in for Play asset delivery, a service of the app store that is not rebuilt here. Packs are
 * served from the folder that the system property assetpacks.dir names, one sub-folder a pack:
 * fetch answers with each pack's first state, then copies the pack into the app's storage, one
 * file a turn of the main thread, telling the listeners DOWNLOADING with the bytes so far and in
 * all, then COMPLETED; a pack that the folder lacks ends FAILED. Off Wi-Fi a pack waits in
 * WAITING_FOR_WIFI until the user accepts showCellularDataConfirmation's dialog.
 */
package com.google.android.play.core.assetpacks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.google.android.play.core.assetpacks.model.AssetPackStatus;
import com.google.android.play.core.tasks.Task;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * In Play Core, AssetPackManager is an interface and also offers getPackStates, getPackLocations,
 * getAssetLocation, removePack and clearListeners; this stub is a class without them.
 */
public class AssetPackManager {

    public static final String PACKS_DIR_PROPERTY = "assetpacks.dir";

    final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ArrayList<AssetPackStateUpdateListener> listeners = new ArrayList<>();
    private final LinkedHashSet<String> waitingForWifi = new LinkedHashSet<>();
    private final HashSet<String> downloading = new HashSet<>();
    private final HashSet<String> canceled = new HashSet<>();

    AssetPackManager(Context context) {
        this.context = context;
    }

    public Task<AssetPackStates> fetch(List<String> packNames) {
        final boolean onWifi = isOnWifi();
        final HashMap<String, AssetPackState> firstStates = new HashMap<>();
        for (String name : packNames) {
            firstStates.put(name, new AssetPackState(name, onWifi ? AssetPackStatus.PENDING : AssetPackStatus.WAITING_FOR_WIFI,
                    AssetPackErrorCode.NO_ERROR, 0, 0));
        }
        final Task<AssetPackStates> task = new Task<>();
        mainHandler.post(() -> {
            task.setResult(new AssetPackStates(firstStates));
            for (String name : packNames) {
                if (onWifi) {
                    download(name);
                } else {
                    waitingForWifi.add(name);
                    report(firstStates.get(name));
                }
            }
        });
        return task;
    }

    public AssetPackStates cancel(List<String> packNames) {
        HashMap<String, AssetPackState> states = new HashMap<>();
        for (String name : packNames) {
            AssetPackState state = new AssetPackState(name, AssetPackStatus.CANCELED, AssetPackErrorCode.NO_ERROR, 0, 0);
            states.put(name, state);
            if (downloading.contains(name)) {
                canceled.add(name);
            } else if (waitingForWifi.remove(name)) {
                report(state);
            }
        }
        return new AssetPackStates(states);
    }

    public AssetPackLocation getPackLocation(String packName) {
        File pack = new File(packsFolder(), packName);
        return pack.isDirectory() ? new AssetPackLocation(new File(pack, "assets").getPath()) : null;
    }

    public void registerListener(AssetPackStateUpdateListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregisterListener(AssetPackStateUpdateListener listener) {
        listeners.remove(listener);
    }

    /**
     * Asks on the given activity; "Download" answers RESULT_OK and lets the waiting packs go on,
     * "Cancel" answers RESULT_CANCELED.
     */
    public Task<Integer> showCellularDataConfirmation(Activity activity) {
        final Task<Integer> task = new Task<>();
        activity.runOnUiThread(() -> new AlertDialog.Builder(activity)
                .setMessage("Download over mobile data?")
                .setPositiveButton("Download", (dialog, which) -> {
                    task.setResult(Activity.RESULT_OK);
                    ArrayList<String> packs = new ArrayList<>(waitingForWifi);
                    waitingForWifi.clear();
                    for (String name : packs) {
                        download(name);
                    }
                })
                .setNegativeButton("Cancel", (dialog, which) -> task.setResult(Activity.RESULT_CANCELED))
                .show());
        return task;
    }

    private boolean isOnWifi() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivityManager.getActiveNetworkInfo();
        return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private File packsFolder() {
        return new File(context.getFilesDir(), "assetpacks");
    }

    private void download(String name) {
        Path source = new File(System.getProperty(PACKS_DIR_PROPERTY, ""), name).toPath();
        List<Path> files;
        try (Stream<Path> walk = Files.walk(source)) {
            files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
        } catch (IOException e) {
            report(new AssetPackState(name, AssetPackStatus.FAILED, AssetPackErrorCode.PACK_UNAVAILABLE, 0, 0));
            return;
        }
        long total = 0;
        for (Path file : files) {
            total += file.toFile().length();
        }
        downloading.add(name);
        copy(name, source, files, 0, 0, total);
    }

    /**
     * Copies one file into the pack's partial folder, which becomes the pack once all are there.
     */
    private void copy(String name, Path source, List<Path> files, int index, long bytes, long total) {
        mainHandler.post(() -> {
            File partial = new File(packsFolder(), name + ".part");
            if (canceled.remove(name)) {
                downloading.remove(name);
                deleteAll(partial);
                report(new AssetPackState(name, AssetPackStatus.CANCELED, AssetPackErrorCode.NO_ERROR, bytes, total));
                return;
            }
            if (index == files.size()) {
                downloading.remove(name);
                File pack = new File(packsFolder(), name);
                deleteAll(pack);
                partial.mkdirs();
                partial.renameTo(pack);
                report(new AssetPackState(name, AssetPackStatus.COMPLETED, AssetPackErrorCode.NO_ERROR, total, total));
                return;
            }
            Path file = files.get(index);
            try {
                Path target = new File(partial, "assets").toPath().resolve(source.relativize(file).toString());
                Files.createDirectories(target.getParent());
                Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                downloading.remove(name);
                report(new AssetPackState(name, AssetPackStatus.FAILED, AssetPackErrorCode.INTERNAL_ERROR, bytes, total));
                return;
            }
            long copied = bytes + file.toFile().length();
            // Each copied file is reported as DOWNLOADING, and the pack then goes straight to
            // COMPLETED, without the TRANSFERRING state that Play asset delivery reports between
            // the two.
            report(new AssetPackState(name, AssetPackStatus.DOWNLOADING, AssetPackErrorCode.NO_ERROR, copied, total));
            copy(name, source, files, index + 1, copied, total);
        });
    }

    private static void deleteAll(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteAll(child);
            }
        }
        file.delete();
    }

    private void report(AssetPackState state) {
        mainHandler.post(() -> {
            for (AssetPackStateUpdateListener listener : new ArrayList<>(listeners)) {
                listener.onStateUpdate(state);
            }
        });
    }
}
