package com.quatafen;

/**
 * Hears every permission result that the game's activity receives, through PBApplication.
 */
public interface PermissionResultResponder {
    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
