package com.taltarel.global.enums;

/** How a shown interstitial was closed. */
public enum OAMCloseEvent {
    /**
     * The Close control was tapped.
     */
    CLOSE_BUTTON,
    /**
     * The dialog was cancelled, for example by the back key.
     */
    BACK_KEY
}
