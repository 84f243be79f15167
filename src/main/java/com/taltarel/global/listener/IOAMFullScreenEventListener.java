package com.taltarel.global.listener;

import com.taltarel.global.OAMError;

/** The events that the interstitial and the interstitial video share. */
public interface IOAMFullScreenEventListener {
    /**
     * Events for a full-screen ad arrive on the main thread.
     */
    void onLoaded();

    void onLoadFailed(OAMError error);

    void onOpened();

    void onOpenFailed(OAMError error);

    void onClicked();
}
