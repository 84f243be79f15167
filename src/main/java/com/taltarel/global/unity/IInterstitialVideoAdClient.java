package com.taltarel.global.unity;

/** What Unity's scripts call on an interstitial video ad. */
public interface IInterstitialVideoAdClient {
    /**
     * Turns false as soon as show() runs, before the video closes.
     */
    boolean isLoaded();

    void load();

    void destroy();

    void show();

    void setNetworkScheduleTimeout(int newSeconds);
}
