/*
 * Stand-in for Play asset delivery, a service of the app store that is not rebuilt here.
 */
package com.google.android.play.core.assetpacks;

public interface AssetPackStateUpdateListener {
    void onStateUpdate(AssetPackState state);
}
