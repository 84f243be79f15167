/*
 * The callbacks a banner makes on load, on load failure and on a tap.
 */
package com.taltarel.global.listener;

import com.taltarel.global.OAMError;

public interface IOAMBannerEventListener {
    void onLoaded();

    void onLoadFailed(OAMError error);

    void onClicked();
}
