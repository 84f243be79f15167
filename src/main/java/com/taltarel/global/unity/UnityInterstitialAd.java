/*
 * Wraps an OAMInterstitial so a Unity player can create, load, show and destroy an interstitial
 * through IInterstitialAdClient. create() builds the ad on the UI thread with the placement id,
 * the activity and the current custom extras, and wires a relay that forwards every event to the
 * listener field. Load, show and isLoaded return early while the ad field is null, before
 * create()'s task runs and after destroy(). Custom extras are passed to the ad only at creation,
 * with color strings among them turned into color ints first; isLoaded blocks on a FutureTask run
 * on the activity's UI thread.
 */
package com.taltarel.global.unity;

import android.app.Activity;
import android.graphics.Color;

import com.gaa.sdk.base.Logger;
import com.taltarel.global.OAMError;
import com.taltarel.global.OAMInterstitial;
import com.taltarel.global.enums.OAMCloseEvent;
import com.taltarel.global.listener.IOAMInterstitialEventListener;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * The UnityInterstitialAd class represents an interstitial ad intended for display within a Unity
 * player.
 */
public class UnityInterstitialAd implements IInterstitialAdClient {

    private static final String TAG = "UnityInterstitialAd";

    /**
     * A weak reference to the current activity.
     * It is being managed by the Unity player integration.
     */
    private final WeakReference<Activity> unityPlayerActivity;

    /**
     * An instance of the {@link OAMInterstitial} representing the TaltaRel interstitial ad.
     */
    private OAMInterstitial interstitialAd;

    /**
     * Listener that receives the forwarded interstitial events.
     */
    private IOAMInterstitialEventListener listener;

    /**
     * One map instance lives as long as this object; setCustomExtras refills it in place rather
     * than replacing it, and createOAMInterstitial hands this instance to the ad.
     */
    private HashMap<String, Object> customExtras = new HashMap<>();

    /**
     * Creates an instance of {@link UnityInterstitialAd} for the given {@code activity}.
     */
    public UnityInterstitialAd(Activity activity) {
        // Only a weak reference is held, so getActivity() may return null once the activity has
        // been collected.
        unityPlayerActivity = new WeakReference<>(activity);
    }

    private Activity getActivity() {
        return unityPlayerActivity.get();
    }

    /** Sets the {@link IOAMInterstitialEventListener}. */
    public void setEventListener(IOAMInterstitialEventListener listener) {
        this.listener = listener;
    }

    /** Check for whether the interstitial ad is loaded. */
    @Override
    public boolean isLoaded() {
        // A missing ad reports not loaded without touching the UI thread.
        if (isNullOfInterstitial(true)) {
            return false;
        }

        boolean status = false;
        try {
            // get() blocks the caller until the UI thread has run the check; a null activity makes
            // the call throw, which is logged, and false is returned.
            FutureTask<Boolean> futureTask = new FutureTask<>(() -> interstitialAd.isLoaded());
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

    /** Loads an interstitial ad. */
    @Override
    public void load() {
        if (isNullOfInterstitial(true)) {
            return;
        }

        UnitySyncTask.runOnUiThread(() -> {
            try {
                Logger.d(TAG, "Calling loadAd() on Android");
                interstitialAd.load();
            } catch (Exception ex) {
                Logger.e(TAG, "loadAd() on Android", ex);
            }
        });
    }

    /** Releases all resources associated with the interstitial ad. */
    @Override
    public void destroy() {
        // Passing false lets a second destroy, or one before create(), return without logging.
        if (isNullOfInterstitial(false)) {
            return;
        }

        UnitySyncTask.runOnUiThread(() -> {
            try {
                Logger.d(TAG, "Calling destroy() on Android");
                interstitialAd.destroy();
                // Null again makes load, show and isLoaded return early until create() runs anew.
                interstitialAd = null;
            } catch (Exception ex) {
                Logger.e(TAG, "destroy() on Android", ex);
            }
        }, false);
    }

    /** Shows an interstitial ad */
    @Override
    public void show() {
        // Showing with no ad only logs; nothing is posted.
        if (isNullOfInterstitial(true)) {
            return;
        }

        UnitySyncTask.runOnUiThread(() -> {
            try {
                Logger.d(TAG, "Calling showAd() on Android");
                interstitialAd.show();
            } catch (Exception ex) {
                Logger.e(TAG, "showAd() on Android", ex);
            }
        });
    }

    @Override
    public void setCustomExtras(HashMap<String, Object> extras) {
        Logger.d(TAG, "setCustomExtras() on Android: ");
        int i = 0;
        // Converted values are collected in a new map first, so customExtras is changed only after
        // every entry has been parsed.
        HashMap<String, Object> newExtras = new HashMap<>();
        for (String key : extras.keySet()) {
            Logger.d(TAG, "\t[" + i + "] : " + key + " = " + extras.get(key));
            // parseValue turns a valid color string into an int, e.g. "#FF0000" becomes the value
            // Color.parseColor gives for opaque red; other values, null included, pass through.
            newExtras.put(key, parseValue(extras.get(key)));
            ++i;
        }

        // Cleared before refilling, so keys missing from the new extras do not survive from an
        // earlier call.
        customExtras.clear();
        customExtras.putAll(newExtras);
    }

    /**
     * Only "#" followed by 6 or 8 hex digits qualifies, which are the "#RRGGBB" and
     * "#AARRGGBB" forms accepted by Color.parseColor. "#abc", "#GGGGGG" or "red" stay strings.
     */
    private boolean isColor(String color) {
        return (color != null && color.length() != 0 &&
                color.startsWith("#") && (color.length() == 7 || color.length() == 9)
                && color.substring(1).matches("[0-9a-fA-F]+"));
    }

    /**
     * Only String values are examined; isColor guards the parse, so Color.parseColor here sees
     * only the "#RRGGBB" or "#AARRGGBB" forms.
     */
    private Object parseValue(Object value) {

        // Convert strings holding a color code into a color int
        if (value instanceof String) {
            String str = (String) value;

            if (isColor(str)) {
                value = Color.parseColor(str);
            }
        }

        return value;
    }

    /** Creates an TaltaRel interstitial ad. */
    public void create(final String placementId) {
        UnitySyncTask.runOnUiThread(
                () -> {
                    try {
                        Logger.d(TAG, "Calling create() on Android");
                        Logger.d(TAG, "placementId: " + placementId);
                        // The ad field is assigned only when this task runs.
                        createOAMInterstitial(placementId);
                    } catch (Exception ex) {
                        Logger.e(TAG, "create() on Android", ex);
                    }
                });
    }

    /** Creates the underlying TaltaRel interstitial ad. */
    private void createOAMInterstitial(String placementId) {
        try {
            // The same activity is given both to the constructor and to setCurrentActivity.
            interstitialAd = new OAMInterstitial(getActivity());
            interstitialAd.setPlacementId(placementId);
            interstitialAd.setCurrentActivity(getActivity());
            // Extras reach the ad only here; later setCustomExtras calls change this map but make
            // no call on the ad.
            interstitialAd.setCustomExtras(customExtras);
            // The relay reads the listener field when each event fires, so it may be set before or
            // after create(); load and open failures are logged even with no listener.
            interstitialAd.setEventListener(new IOAMInterstitialEventListener() {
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
                public void onClosed(OAMCloseEvent event) {
                    if (listener != null) {
                        listener.onClosed(event);
                    }
                }

                @Override
                public void onClicked() {
                    if (listener != null)
                        listener.onClicked();
                }
            });

            Logger.d(TAG, "OAMInterstitial created on Android");
        } catch (Exception ex) {
            Logger.e(TAG, "createOAMInterstitial() on Android", ex);
        }
    }

    /** Checks if the TaltaRel interstitial ad is {@code null}. */
    private boolean isNullOfInterstitial(boolean showLog) {
        // showLog is true for isLoaded, load and show, and false for destroy, which stays quiet.
        boolean result = null == interstitialAd;
        if (result && showLog) {
            Logger.d(TAG, "The Interstitial ad is null.");
        }

        return result;
    }
}
