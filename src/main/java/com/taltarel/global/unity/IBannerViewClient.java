/*
 * Declares what Unity's scripts can call on a banner: pause and resume, load, show and destroy,
 * and settings for network timeout, refresh time, mediation extras, position, animation and
 * automatic background colour.
 */
package com.taltarel.global.unity;

import com.taltarel.global.OAMBanner;

import java.util.HashMap;

/** What Unity's scripts call on a banner. */
public interface IBannerViewClient {
    void onPause();

    void onResume();

    boolean isLoaded();

    void load();

    void destroy();

    void show();

    void setNetworkScheduleTimeout(int newSeconds);

    void setRefreshTime(int newSeconds);

    void setMediationExtras(HashMap<String, Object> mediationExtras);

    void setPosition(int position);

    void setAnimType(OAMBanner.AnimType animType);

    void setAutoBgColor(boolean autoBgColor);
}
