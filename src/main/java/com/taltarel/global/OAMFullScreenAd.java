package com.taltarel.global;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.taltarel.global.enums.OAMCloseEvent;
import com.taltarel.global.listener.IOAMFullScreenEventListener;
import com.taltarel.global.ssp.common.network.CentralProcessor.CentralResponse;

import java.util.HashMap;
import java.util.function.Consumer;

/**
 * What the interstitial and the interstitial video share: the ad request, and showing the ad
 * full-screen over the current activity with a close control. A shown ad is used up.
 */
abstract class OAMFullScreenAd {
    private final CentralResponse format;
    /**
     * The ad request, the dialog and the landing page all use this activity. Change it before
     * show() to show the ad over another one.
     */
    private Activity currentActivity;
    private String placementId;
    private OAMAd ad;
    private Dialog dialog;
    /** Counts the requests, so an answer to any but the latest one is dropped. */
    private int requestId;
    /**
     * Each subclass's setEventListener stores its own narrower listener type here, and
     * notifyClosed casts back to that type.
     */
    IOAMFullScreenEventListener listener;
    /**
     * Kept by reference, so each load sends what the map holds at that moment.
     */
    HashMap<String, Object> extras = new HashMap<>();
    int networkScheduleTimeout = 5;

    OAMFullScreenAd(Activity activity, CentralResponse format) {
        currentActivity = activity;
        this.format = format;
    }

    /** The view that shows the ad; taps on it open the landing page. */
    abstract View createContentView(Activity activity, OAMAd ad);

    abstract void notifyClosed(OAMCloseEvent event);

    void notifyListener(Consumer<IOAMFullScreenEventListener> event) {
        if (listener != null) {
            event.accept(listener);
        }
    }

    public void setPlacementId(String placementId) {
        this.placementId = placementId;
    }

    /** The activity that the ad is shown over. */
    public void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    public void load() {
        int id = ++requestId;
        OAMAd.request(currentActivity, format, placementId, new HashMap<>(), extras, networkScheduleTimeout, (loaded, error) -> {
            if (id != requestId) {
                return;
            }
            // A failed load also clears any ad loaded earlier, unlike the banner.
            ad = loaded;
            notifyListener(loaded != null ? IOAMFullScreenEventListener::onLoaded : l -> l.onLoadFailed(error));
        });
    }

    public boolean isLoaded() {
        return ad != null;
    }

    public void show() {
        if (ad == null) {
            notifyListener(l -> l.onOpenFailed(new OAMError(OAMError.Kind.NOT_LOADED, "No ad is loaded")));
            return;
        }
        // The ad is cleared before showing, so a second show() reports NOT_LOADED until a new load
        // succeeds.
        OAMAd shown = ad;
        ad = null;
        View content = createContentView(currentActivity, shown);
        content.setOnClickListener(v -> {
            shown.open(currentActivity);
            notifyListener(IOAMFullScreenEventListener::onClicked);
        });
        TextView close = new TextView(currentActivity);
        close.setText("Close");
        close.setTextColor(Color.WHITE);
        close.setBackgroundColor(Color.parseColor("#99000000"));
        // setPadding takes pixels, not dp.
        close.setPadding(24, 16, 24, 16);
        close.setOnClickListener(v -> close(OAMCloseEvent.CLOSE_BUTTON));
        FrameLayout root = new FrameLayout(currentActivity);
        root.addView(content, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        root.addView(close, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        dialog = new Dialog(currentActivity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(root);
        // dismiss() does not fire the cancel listener, so close() is not entered again from its
        // own dismiss.
        dialog.setOnCancelListener(d -> close(OAMCloseEvent.BACK_KEY));
        dialog.show();
        notifyListener(IOAMFullScreenEventListener::onOpened);
    }

    private void close(OAMCloseEvent event) {
        // Makes a second close a no-op, so onClosed fires at most once per show.
        if (dialog == null) {
            return;
        }
        dialog.dismiss();
        dialog = null;
        notifyClosed(event);
    }

    /** Closes whatever is shown, without an event, and drops the ad and any answer still to come. */
    public void destroy() {
        // The dialog is dismissed directly rather than through close(), so no onClosed is sent.
        requestId++;
        ad = null;
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
