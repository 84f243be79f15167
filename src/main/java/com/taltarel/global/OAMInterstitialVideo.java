/*
 * The video full-screen ad: it requests INTERSTITIAL_VIDEO_AD, so the answer must carry a video
 * URL, and plays that video in a VideoView under the shared close control.
 */
package com.taltarel.global;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.widget.VideoView;

import com.taltarel.global.enums.OAMCloseEvent;
import com.taltarel.global.listener.IOAMInterstitialVideoEventListener;
import com.taltarel.global.ssp.common.network.CentralProcessor.CentralResponse;

/** A full-screen interstitial video ad: it plays the answer's video. */
public class OAMInterstitialVideo extends OAMFullScreenAd {

    public OAMInterstitialVideo(Activity activity) {
        super(activity, CentralResponse.INTERSTITIAL_VIDEO_AD);
    }

    public void setEventListener(IOAMInterstitialVideoEventListener listener) {
        this.listener = listener;
    }

    /** The request's timeout, in seconds. */
    public void setNetworkScheduleTimeout(int seconds) {
        networkScheduleTimeout = seconds;
    }

    @Override
    View createContentView(Activity activity, OAMAd ad) {
        VideoView video = new VideoView(activity);
        // Never null here, because OAMAd.request reads video_url for this format or fails with
        // INVALID_RESPONSE.
        video.setVideoURI(Uri.parse(ad.videoUrl));
        // Playback starts as soon as the view is built, before the dialog is shown.
        video.start();
        return video;
    }

    @Override
    void notifyClosed(OAMCloseEvent event) {
        // This listener's onClosed takes no argument, so the close event is not passed on.
        notifyListener(l -> ((IOAMInterstitialVideoEventListener) l).onClosed());
    }
}
