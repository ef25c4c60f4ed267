package com.eltator.gamesdk.net.status;

/**
 * Values the game sets before it calls the SDK.
 */
public class TwBaseInfo {
    /**
     * Null until the game assigns it; nothing here gives it a value.
     */
    public static String gAppId;
}
