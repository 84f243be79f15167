/*
 * Wraps an OAMInterstitialVideo so a Unity player can create, load, show and destroy a video
 * interstitial through IInterstitialVideoAdClient. create() builds the ad on the UI thread with
 * the placement id, the activity and the stored network schedule timeout, and wires a relay that
 * forwards every event to the listener field. Load, show and isLoaded return early while the ad
 * field is null, before create()'s task runs and after destroy(). The timeout may be set before or
 * after creation: it is kept in a field and also pushed to a live ad; isLoaded blocks on a
 * FutureTask run on the activity's UI thread.
 */
package com.taltarel.global.unity;

import android.app.Activity;

import com.gaa.sdk.base.Logger;
import com.taltarel.global.OAMError;
import com.taltarel.global.OAMInterstitialVideo;
import com.taltarel.global.listener.IOAMInterstitialVideoEventListener;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * The UnityInterstitialVideoAd class represents an Interstitial Video ad intended for display within a Unity
 * player.
 */
public class UnityInterstitialVideoAd implements IInterstitialVideoAdClient {

    private static final String TAG = "UnityInterstitialVideoAd";

    /**
     * A weak reference to the current activity.
     * It is being managed by the Unity player integration.
     */
    private final WeakReference<Activity> unityPlayerActivity;

    /**
     * An instance of the {@link OAMInterstitialVideo} representing the TaltaRel
     * Interstitial Video ad.
     */
    private OAMInterstitialVideo interstitialVideoAd;

    /**
     * Listener that receives the forwarded Interstitial Video events.
     */
    private IOAMInterstitialVideoEventListener listener;

    /**
     * Default 5, copied into the ad at creation and pushed again whenever
     * setNetworkScheduleTimeout changes it.
     */
    private int networkScheduleTimeout = 5;

    /**
     * Creates an instance of {@link UnityInterstitialVideoAd} for the given {@code activity}.
     */
    public UnityInterstitialVideoAd(Activity activity) {
        // Only a weak reference is held, so getActivity() may return null once the activity has
        // been collected.
        unityPlayerActivity = new WeakReference<>(activity);
    }

    private Activity getActivity() {
        return unityPlayerActivity.get();
    }

    /** Sets the {@link IOAMInterstitialVideoEventListener}. */
    public void setEventListener(IOAMInterstitialVideoEventListener listener) {
        this.listener = listener;
    }

    /** Check for whether the Interstitial Video ad is loaded. */
    @Override
    public boolean isLoaded() {
        // A missing ad reports not loaded without touching the UI thread.
        if (isNullOfInterstitialVideo(true)) {
            return false;
        }

        boolean status = false;
        try {
            // get() blocks the caller until the UI thread has run the check; a null activity makes
            // the call throw, which is logged, and false is returned.
            FutureTask<Boolean> futureTask = new FutureTask<>(() -> interstitialVideoAd.isLoaded());
            getActivity().runOnUiThread(futureTask);
            status = futureTask.get();
        } catch (InterruptedException | ExecutionException ex) {
            Logger.e(TAG, String.format("Failed to get load status: %s", ex.getLocalizedMessage()));
        } catch (Exception ex) {
            Logger.e(TAG, "isLoaded() on Android", ex);
        }

        // False on every failure path, so a failed check looks the same as an unloaded ad.
        return status;
    }

    /** Loads an Interstitial Video ad. */
    @Override
    public void load() {
        if (isNullOfInterstitialVideo(true)) {
            return;
        }

        UnitySyncTask.runOnUiThread(() -> {
            try {
                Logger.d(TAG, "Calling loadAd() on Android");
                interstitialVideoAd.load();
            } catch (Exception ex) {
                Logger.e(TAG, "loadAd() on Android", ex);
            }
        });
    }

    /** Releases all resources associated with the Interstitial Video ad. */
    @Override
    public void destroy() {
        // Passing false lets a second destroy, or one before create(), return without logging.
        if (isNullOfInterstitialVideo(false)) {
            return;
        }

        UnitySyncTask.runOnUiThread(() -> {
            try {
                Logger.d(TAG, "Calling destroy() on Android");
                interstitialVideoAd.destroy();
                // Null again makes load, show and isLoaded return early until create() runs anew.
                interstitialVideoAd = null;
            } catch (Exception ex) {
                Logger.e(TAG, "destroy() on Android", ex);
            }
        }, false);
    }

    /** Shows an Interstitial Video ad */
    @Override
    public void show() {
        // Showing with no ad only logs; nothing is posted.
        if (isNullOfInterstitialVideo(true)) {
            return;
        }

        UnitySyncTask.runOnUiThread(() -> {
            try {
                Logger.d(TAG, "Calling showAd() on Android");
                interstitialVideoAd.show();
            } catch (Exception ex) {
                Logger.e(TAG, "showAd() on Android", ex);
            }
        });
    }

    @Override
    public void setNetworkScheduleTimeout(int newSeconds) {
        // An equal value returns at once, so repeating the current timeout posts no work; a
        // changed value is stored even with no ad so creation picks it up.
        if (networkScheduleTimeout != newSeconds) {
            networkScheduleTimeout = newSeconds;
        } else {
            return;
        }

        // With no ad yet the stored value waits for createOAMInterstitialVideo.
        if (isNullOfInterstitialVideo(false)) {
            return;
        }

        UnitySyncTask.runOnUiThread(() -> {
            try {
                interstitialVideoAd.setNetworkScheduleTimeout(newSeconds);
            } catch (Exception ex) {
                Logger.e(TAG, "setNetworkScheduleTimeout() on Android: ", ex);
            }
        });
    }

    /** Creates an TaltaRel Interstitial Video ad. */
    public void create(final String placementId) {
        UnitySyncTask.runOnUiThread(
                () -> {
                    try {
                        Logger.d(TAG, "Calling create() on Android");
                        Logger.d(TAG, "placementId: " + placementId);
                        // The ad field is assigned only when this task runs.
                        createOAMInterstitialVideo(placementId);
                    } catch (Exception ex) {
                        Logger.e(TAG, "create() on Android", ex);
                    }
                });
    }

    /** Creates the underlying TaltaRel Interstitial Video ad. */
    private void createOAMInterstitialVideo(String placementId) {
        try {
            interstitialVideoAd = new OAMInterstitialVideo(getActivity());
            interstitialVideoAd.setPlacementId(placementId);
            // The same activity is given both to the constructor and to setCurrentActivity.
            interstitialVideoAd.setCurrentActivity(getActivity());
            // The stored timeout is applied here, so a value set before create() is not lost.
            interstitialVideoAd.setNetworkScheduleTimeout(networkScheduleTimeout);
            // The relay reads the listener field when each event fires, so it may be set before or
            // after create(); load and open failures are logged even with no listener.
            interstitialVideoAd.setEventListener(new IOAMInterstitialVideoEventListener() {
                @Override
                public void onLoaded() {
                    if (listener != null)
                        listener.onLoaded();
                }

                @Override
                public void onLoadFailed(OAMError error) {
                    if (listener != null) {
                        listener.onLoadFailed(error);
                    }

                    Logger.e(TAG, "onLoadFailed(): " + error);
                }

                @Override
                public void onOpened() {
                    if (listener != null)
                        listener.onOpened();
                }

                @Override
                public void onOpenFailed(OAMError error) {
                    if (listener != null) {
                        listener.onOpenFailed(error);
                    }

                    Logger.e(TAG, "onOpenFailed(): " + error);
                }

                @Override
                public void onClosed() {
                    if (listener != null) {
                        listener.onClosed();
                    }
                }

                @Override
                public void onClicked() {
                    if (listener != null)
                        listener.onClicked();
                }
            });

            Logger.d(TAG, "OAMInterstitialVideo created on Android");
        } catch (Exception ex) {
            Logger.e(TAG, "createOAMInterstitialVideo() on Android", ex);
        }
    }

    /** Checks if the TaltaRel Interstitial Video ad is {@code null}. */
    private boolean isNullOfInterstitialVideo(boolean showLog) {
        // showLog is true for isLoaded, load and show, and false for destroy and the timeout
        // setter, which stay quiet.
        boolean result = null == interstitialVideoAd;
        if (result && showLog) {
            Logger.d(TAG, "The Interstitial video ad is null.");
        }

        return result;
    }
}
