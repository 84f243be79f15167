package com.taltarel.global.unity;

import java.util.HashMap;

/** What Unity's scripts call on an interstitial ad. */
public interface IInterstitialAdClient {
    /**
     * False again once a shown ad closes; showing it again then fails.
     */
    boolean isLoaded();

    void load();

    void destroy();

    void show();

    void setCustomExtras(HashMap<String, Object> extras);
}
