package com.eltator.gamesdk.net.model;

/**
 * Fields common to every response of the SDK's server. Gson fills them by name.
 */
public class BaseData {
    /**
     * Stays 0 when the JSON has no ret field.
     */
    private int ret;
    private String msg;

    public int getRet() {
        return ret;
    }
}
