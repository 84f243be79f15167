/*
 * Full-screen callbacks plus a close that says how the ad was closed.
 */
package com.taltarel.global.listener;

import com.taltarel.global.enums.OAMCloseEvent;

public interface IOAMInterstitialEventListener extends IOAMFullScreenEventListener {
    void onClosed(OAMCloseEvent event);
}
