/*
 * Shows a banner ad inside the host activity and keeps it fresh. The constructor adds a
 * full-window LinearLayout to the activity and places the banner inside it. load() sends a request
 * tagged with a fresh requestId; if the answer still belongs to the latest request, it either
 * replaces the shown view or reports the failure, and then arms the refresh timer. The main-looper
 * handler, paused and requestId are the shared state that onPause, onResume and stop use to halt
 * or ignore that cycle.
 */
package com.taltarel.global;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltarel.global.listener.IOAMBannerEventListener;
import com.taltarel.global.ssp.common.network.CentralProcessor.CentralResponse;
import com.taltarel.global.ssp.common.util.DensityUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * A banner ad view. It places itself in the activity's window, inside a full-window LinearLayout,
 * at the given gravity, and after each load it loads again every refresh time.
 */
public class OAMBanner extends FrameLayout {

    /** The banner sizes, in dp. */
    public enum Size {
        /**
         * Width and height are sent in dp as request parameters and converted to pixels for the
         * shown view.
         */
        BANNER_320X50(320, 50),
        BANNER_320X100(320, 100),
        BANNER_300X250(300, 250);

        final int width;
        final int height;

        Size(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    public enum AnimType {
        /** The ad fades in when it is shown. */
        FADE_IN
    }

    private static final long FADE_IN_MILLIS = 300;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance, so removeCallbacks can cancel exactly the refresh that was
     * posted.
     */
    private final Runnable refresh = this::load;
    private String placementId;
    private Size size = Size.BANNER_320X50;
    private AnimType animType;
    private boolean autoBgColor;
    private int networkScheduleTimeout = 5;
    /**
     * Stays 0 unless set, so by default the banner never reloads on its own.
     */
    private int refreshTime;
    /**
     * Kept by reference and read at each load, so later changes to the map go with later requests.
     */
    private HashMap<String, Object> mediationExtras = new HashMap<>();
    private IOAMBannerEventListener listener;
    private OAMAd ad;
    private boolean paused;
    /** Counts the requests, so an answer to any but the latest one is dropped. */
    private int requestId;

    public OAMBanner(Activity activity, int gravity) {
        super(activity);
        LinearLayout container = new LinearLayout(activity);
        container.setGravity(gravity);
        // Each OAMBanner adds its own container on top of the window's content.
        activity.addContentView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = gravity;
        container.addView(this, params);
    }

    /** A LinearLayout places a child only across its orientation, so its own gravity follows the banner's. */
    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        if (getParent() instanceof LinearLayout && params instanceof LinearLayout.LayoutParams) {
            ((LinearLayout) getParent()).setGravity(((LinearLayout.LayoutParams) params).gravity);
        }
    }

    public void setPlacementId(String placementId) {
        this.placementId = placementId;
    }

    public void setSize(Size size) {
        this.size = size;
    }

    public void setAnimType(AnimType animType) {
        this.animType = animType;
    }

    public void setAutoBgColor(boolean autoBgColor) {
        this.autoBgColor = autoBgColor;
        // With no ad yet the flag is only stored; show() calls this method again to apply it.
        if (ad != null) {
            setBackgroundColor(autoBgColor ? ad.backgroundColor : Color.TRANSPARENT);
        }
    }

    /** The request's timeout, in seconds. */
    public void setNetworkScheduleTimeout(int seconds) {
        networkScheduleTimeout = seconds;
    }

    /** Seconds between loads; 0 or less loads only on request. */
    public void setRefreshTime(int seconds) {
        refreshTime = seconds;
    }

    public void setMediationExtras(HashMap<String, Object> mediationExtras) {
        this.mediationExtras = mediationExtras;
    }

    public void setEventListener(IOAMBannerEventListener listener) {
        this.listener = listener;
    }

    public boolean isLoaded() {
        return ad != null;
    }

    public void load() {
        // Cancels a pending refresh so that a manual load does not run alongside a timed one.
        handler.removeCallbacks(refresh);
        // For example, two loads in a row take ids 1 and 2; when the first answer arrives
        // requestId is 2, so that answer is dropped.
        int id = ++requestId;
        Map<String, Object> params = new HashMap<>();
        params.put("width", size.width);
        params.put("height", size.height);
        OAMAd.request(getContext(), CentralResponse.BANNER_AD, placementId, params, mediationExtras, networkScheduleTimeout,
                (loaded, error) -> {
                    if (id != requestId) {
                        return;
                    }
                    if (loaded != null) {
                        show(loaded);
                    } else if (listener != null) {
                        listener.onLoadFailed(error);
                    }
                    // Runs after a failure too, so a banner with a refresh time retries a failed
                    // load after the same delay; the delay is counted from the answer, not from
                    // the request.
                    scheduleRefresh();
                });
    }

    private void show(OAMAd loaded) {
        removeAllViews();
        TextView view = loaded.createTextView(getContext());
        view.setOnClickListener(v -> {
            loaded.open(getContext());
            if (listener != null) {
                listener.onClicked();
            }
        });
        // For BANNER_320X50 the view is 320 by 50 dp, converted to pixels for the screen's
        // density.
        addView(view, new LayoutParams(DensityUtil.dpToPx(getContext(), size.width), DensityUtil.dpToPx(getContext(), size.height)));
        // Set before setAutoBgColor, which applies a colour only when an ad is present.
        ad = loaded;
        setAutoBgColor(autoBgColor);
        if (animType == AnimType.FADE_IN) {
            view.setAlpha(0f);
            view.animate().alpha(1f).setDuration(FADE_IN_MILLIS);
        }
        if (listener != null) {
            listener.onLoaded();
        }
    }

    private void scheduleRefresh() {
        handler.removeCallbacks(refresh);
        if (refreshTime > 0 && !paused) {
            // Converts seconds to milliseconds in long arithmetic; 30 gives 30000.
            handler.postDelayed(refresh, refreshTime * 1000L);
        }
    }

    /** Stops the refresh timer until {@link #onResume()}. */
    public void onPause() {
        paused = true;
        handler.removeCallbacks(refresh);
    }

    public void onResume() {
        paused = false;
        // With no ad shown nothing is rescheduled, so a banner that never loaded restarts only
        // through load().
        if (ad != null) {
            scheduleRefresh();
        }
    }

    /** Ends the refresh and drops any answer still to come. */
    public void stop() {
        // Any answer still in flight now carries an old id and is ignored, and isLoaded() returns
        // false.
        requestId++;
        handler.removeCallbacks(refresh);
        ad = null;
    }
}
