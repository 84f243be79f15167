package com.taltarel.global.ssp.common;

import com.taltarel.global.ssp.common.network.CentralProcessor;

/**
 * The SDK's singleton: it holds the app's user id and the one {@link CentralProcessor} that every
 * request to the SSP server goes through.
 */
public class SspManager {
    private static SspManager instance;

    /**
     * Shared by every ad and the e-mail dialog, so one base URL setting covers them all.
     */
    private final CentralProcessor centralProcessor = new CentralProcessor();
    private String userId;

    private SspManager() {
    }

    /**
     * Synchronized, so first calls from two threads still create only one instance.
     */
    public static synchronized SspManager getInstance() {
        if (instance == null) {
            instance = new SspManager();
        }
        return instance;
    }

    public CentralProcessor getCentralProcessor() {
        return centralProcessor;
    }

    public String getUserId() {
        return userId;
    }

    /** Set by the app; EmailDialog sends it when it is opened without an app id. */
    public void setUserId(String userId) {
        this.userId = userId;
    }
}
