/*
 * The text-only full-screen ad: it requests INTERSTITIAL_AD, builds a TextView on the ad's
 * background colour, and reports each close together with how the ad was closed.
 */
package com.taltarel.global;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.taltarel.global.enums.OAMCloseEvent;
import com.taltarel.global.listener.IOAMInterstitialEventListener;
import com.taltarel.global.ssp.common.network.CentralProcessor.CentralResponse;

import java.util.HashMap;

/** A full-screen interstitial ad. */
public class OAMInterstitial extends OAMFullScreenAd {

    public OAMInterstitial(Activity activity) {
        super(activity, CentralResponse.INTERSTITIAL_AD);
    }

    public void setEventListener(IOAMInterstitialEventListener listener) {
        this.listener = listener;
    }

    /** The map is kept by reference: what it holds at each load goes with that request. */
    public void setCustomExtras(HashMap<String, Object> extras) {
        this.extras = extras;
    }

    @Override
    View createContentView(Activity activity, OAMAd ad) {
        TextView view = ad.createTextView(activity);
        // Unlike the banner, the full-screen text always takes the answer's colour.
        view.setBackgroundColor(ad.backgroundColor);
        return view;
    }

    @Override
    void notifyClosed(OAMCloseEvent event) {
        // The event tells the listener whether the Close label or the back key ended the ad.
        notifyListener(l -> ((IOAMInterstitialEventListener) l).onClosed(event));
    }
}
