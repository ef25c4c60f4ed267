package com.eltator.gamesdk.permission;

/**
 * 权限回调: the game hands it to PermissionManager and hears once every permission is granted.
 */
public interface PermissionListener {
    /**
     * Called once, when the last requested permission has been granted.
     */
    void onAllPermissionGranted();
}
