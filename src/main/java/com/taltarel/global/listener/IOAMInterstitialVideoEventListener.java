/*
 * Full-screen callbacks plus a close that carries no detail.
 */
package com.taltarel.global.listener;

public interface IOAMInterstitialVideoEventListener extends IOAMFullScreenEventListener {
    void onClosed();
}
