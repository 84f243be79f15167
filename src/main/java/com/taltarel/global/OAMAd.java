/*
 * Turns one SSP ad answer into an immutable value. request() hands the format, placement and
 * parameters to the shared CentralProcessor, then parses the JSON body into text, background
 * colour, landing URL and, for the video format only, a video URL. It reports exactly one of ad or
 * error to the callback, which CentralProcessor calls on the main looper. The banner and the
 * full-screen ads use createTextView and open to display the ad and follow its link.
 */
package com.taltarel.global;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.widget.TextView;

import com.taltarel.global.ssp.common.SspManager;
import com.taltarel.global.ssp.common.network.CentralProcessor.CentralResponse;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/** An ad as the SSP server answers it, and the request that fetches it; the banner and the full-screen ads share both. */
final class OAMAd {

    interface Callback {
        /** Either the ad or the error is null. */
        void onResult(OAMAd ad, OAMError error);
    }

    final String text;
    final int backgroundColor;
    final String landingUrl;
    /**
     * Null unless the ad was requested as INTERSTITIAL_VIDEO_AD.
     */
    final String videoUrl;

    private OAMAd(String text, int backgroundColor, String landingUrl, String videoUrl) {
        this.text = text;
        this.backgroundColor = backgroundColor;
        this.landingUrl = landingUrl;
        this.videoUrl = videoUrl;
    }

    static void request(Context context, CentralResponse format, String placementId, Map<String, Object> params,
                        Map<String, Object> extras, int timeoutSeconds, Callback callback) {
        SspManager.getInstance().getCentralProcessor().requestAd(context, format, placementId, params, extras, timeoutSeconds,
                (response, body, errorMessage, success) -> {
                    // A transport or HTTP failure; errorMessage holds CentralProcessor's text for
                    // it.
                    if (!success) {
                        callback.onResult(null, new OAMError(OAMError.Kind.REQUEST_FAILED, errorMessage));
                        return;
                    }
                    OAMAd ad;
                    try {
                        JSONObject json = new JSONObject(body);
                        // A missing key throws JSONException, and a colour string that parseColor
                        // does not accept throws IllegalArgumentException; both become
                        // INVALID_RESPONSE.
                        ad = new OAMAd(json.getString("text"), Color.parseColor(json.getString("bg_color")),
                                json.getString("landing_url"),
                                format == CentralResponse.INTERSTITIAL_VIDEO_AD ? json.getString("video_url") : null);
                    } catch (JSONException | IllegalArgumentException e) {
                        callback.onResult(null, new OAMError(OAMError.Kind.INVALID_RESPONSE, "Unusable ad answer: " + e.getMessage()));
                        return;
                    }
                    callback.onResult(ad, null);
                });
    }

    /**
     * Sets no background; the banner and the interstitial each apply backgroundColor themselves.
     */
    TextView createTextView(Context context) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(Color.WHITE);
        view.setGravity(Gravity.CENTER);
        return view;
    }

    /** Opens the landing page; the context is an activity. */
    void open(Context context) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(landingUrl)));
    }
}
