/*
 * Wraps an OAMBanner so a Unity player can create, place, configure and tear down a banner through
 * the IBannerViewClient calls. Position, refresh time, timeout, extras, animation and background
 * color are kept in fields first, so values set before create() are not lost: createOAMBanner
 * copies them all into the new banner. Load, pause, resume and isLoaded return early while the
 * banner field is null, which holds until create()'s task has run and again after destroy(). Work
 * on the banner is handed to UnitySyncTask.runOnUiThread, except isLoaded, which blocks on a
 * FutureTask posted to the activity; banner events are relayed to the listener field.
 */
package com.taltarel.global.unity;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;

import com.gaa.sdk.base.Logger;
import com.taltarel.global.OAMBanner;
import com.taltarel.global.OAMError;
import com.taltarel.global.listener.IOAMBannerEventListener;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * The UnityBannerView class represents a banner ad intended for display within a Unity player.
 */
public class UnityBannerView implements IBannerViewClient {

    private static final String TAG = "UnityBannerView";

    /**
     * A weak reference to the current activity.
     * It is being managed by the Unity player integration.
     */
    private final WeakReference<Activity> unityPlayerActivity;

    /**
     * An instance of the {@link OAMBanner} representing the TaltaRel banner view.
     */
    private OAMBanner bannerView;

    /**
     * Listener that receives the forwarded banner events.
     */
    private IOAMBannerEventListener listener;

    /**
     * Position code from 0 to 6, turned into a Gravity by getLayoutGravityForPositionCode; any
     * other value falls back to top-left.
     */
    private int positionCode;

    /**
     * Applied only when the banner is built in createOAMBanner; no setter here changes it
     * afterwards.
     */
    private OAMBanner.Size adSize;

    /**
     * These defaults are copied into the banner at creation; the matching setters also push
     * changes to a live banner.
     */
    private int refreshTime = 60;
    private int networkScheduleTimeout = 5;
    /**
     * Kept by reference and handed over only in createOAMBanner, so setMediationExtras after
     * create() does not reach an existing banner.
     */
    private HashMap<String, Object> mediationExtras = new HashMap<>();
    private OAMBanner.AnimType animType = OAMBanner.AnimType.FADE_IN;
    private boolean isAutoBgColor = true;

    /**
     * Creates an instance of {@link UnityBannerView} for the given {@code activity}.
     */
    public UnityBannerView(Activity activity, OAMBanner.Size size, int positionCode) {
        // Only a weak reference is held, so getActivity() may return null once the activity has
        // been collected.
        unityPlayerActivity = new WeakReference<>(activity);
        this.adSize = size;
        this.positionCode = positionCode;
    }

    private Activity getActivity() {
        return unityPlayerActivity.get();
    }

    /** Sets the {@link IOAMBannerEventListener}. */
    public void setEventListener(IOAMBannerEventListener listener) {
        this.listener = listener;
    }

    /**
     * Pauses any background activity initiated by this banner. Remember to call this from your
     * {@link Activity#onPause()}.
     */
    @Override
    public void onPause() {
        // Logs and returns while no banner exists, that is before create()'s task has run or after
        // destroy().
        if (isNullOfBannerView(true)) {
            return;
        }

        UnitySyncTask.runOnUiThread(() -> {
            try {
                Logger.d(TAG, "Calling onPause() on Android");
                bannerView.onPause();
            } catch (Exception ex) {
                Logger.e(TAG, "onPause() on Android: ", ex);
            }
        }, false);
    }

    /**
     * Resumes any background activities initiated by this banner. Remember to call this from your
     * {@link Activity#onResume()}
     */
    @Override
    public void onResume() {
        if (isNullOfBannerView(true)) {
            return;
        }

        UnitySyncTask.runOnUiThread(() -> {
            try {
                Logger.d(TAG, "Calling onResume() on Android");
                bannerView.onResume();
            } catch (Exception ex) {
                Logger.e(TAG, "onResume() on Android: ", ex);
            }
        }, false);
    }

    /** Check for whether the banner view is loaded. */
    @Override
    public boolean isLoaded() {
        // A missing banner reports not loaded without touching the UI thread.
        if (isNullOfBannerView(true)) {
            return false;
        }

        boolean status = false;
        try {
            // The check runs on the UI thread and get() blocks the caller until it finishes;
            // Activity.runOnUiThread runs the task at once when already on the UI thread, so get()
            // does not wait there.
            FutureTask<Boolean> futureTask = new FutureTask<>(() -> bannerView.isLoaded());
            // If getActivity() returns null this call throws, the second catch logs it and false
            // is returned.
            getActivity().runOnUiThread(futureTask);
            status = futureTask.get();
        } catch (InterruptedException | ExecutionException ex) {
            Logger.e(TAG, String.format("Failed to get load status: %s", ex.getLocalizedMessage()));
        } catch (Exception ex) {
            Logger.e(TAG, "isLoaded() on Android", ex);
        }

        // Every failure path leaves this false, so the result cannot tell "not loaded" from "check
        // failed".
        return status;
    }

    /** Loads an banner ad. */
    @Override
    public void load() {
        if (isNullOfBannerView(true)) {
            return;
        }

        UnitySyncTask.runOnUiThread(() -> {
            try {
                Logger.d(TAG, "Calling loadAd() on Android");
                bannerView.load();
            } catch (Exception ex) {
                Logger.e(TAG, "loadAd() on Android", ex);
            }
        });
    }

    /** Releases all resources associated with the banner view. */
    @Override
    public void destroy() {
        // Passing false makes destroying a never-created or already destroyed banner return
        // quietly, without the null log.
        if (isNullOfBannerView(false)) {
            return;
        }

        UnitySyncTask.runOnUiThread(() -> {
            try {
                Logger.d(TAG, "Calling destroy() on Android");
                // The banner is stopped, then removed from the ViewGroup that holds it so it
                // leaves the view hierarchy, then dropped.
                bannerView.stop();
                ViewParent parent = bannerView.getParent();
                if (parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeView(bannerView);
                }
                // With the field null again, every later call returns early until create() builds
                // a new banner.
                bannerView = null;
            } catch (Exception ex) {
                Logger.e(TAG, "destroy() on Android", ex);
            }
        }, false);
    }

    @Override
    public void show() {

    }

    @Override
    public void setNetworkScheduleTimeout(int newSeconds) {
        // An equal value returns at once, so repeating the current timeout posts no work; a new
        // value is stored even with no banner so creation picks it up.
        if (networkScheduleTimeout != newSeconds) {
            networkScheduleTimeout = newSeconds;
        } else {
            return;
        }

        if (isNullOfBannerView(false)) {
            return;
        }

        UnitySyncTask.runOnUiThread(() -> {
            try {
                bannerView.setNetworkScheduleTimeout(newSeconds);
            } catch (Exception ex) {
                Logger.e(TAG, "setNetworkScheduleTimeout() on Android: ", ex);
            }
        });
    }

    @Override
    public void setRefreshTime(int newSeconds) {
        // Same pattern as the timeout: store a changed value, then push it only to a live banner.
        if (refreshTime != newSeconds) {
            refreshTime = newSeconds;
        } else {
            return;
        }

        if (isNullOfBannerView(false)) {
            return;
        }

        UnitySyncTask.runOnUiThread(() -> {
            try {
                bannerView.setRefreshTime(newSeconds);
            } catch (Exception ex) {
                Logger.e(TAG, "setRefreshTime() on Android: ", ex);
            }
        });
    }

    @Override
    public void setMediationExtras(HashMap<String, Object> mediationExtras) {
        // Each entry is logged, e.g. {"k": 1} logs "[0] : k = 1" after a tab, and the caller's map
        // itself is then kept for creation.
        Logger.d(TAG, "setMediationExtras() on Android: ");
        int i = 0;
        for (String key : mediationExtras.keySet()) {
            Logger.d(TAG, "\t[" + i + "] : " + key + " = " + mediationExtras.get(key));
            ++i;
        }
        this.mediationExtras = mediationExtras;
    }

    @Override
    public void setPosition(int position) {
        // Stored before the null check so a banner created later uses the new position.
        if (positionCode != position) {
            positionCode = position;
        } else {
            return;
        }

        if (isNullOfBannerView(false)) {
            return;
        }

        UnitySyncTask.runOnUiThread(() -> {
            try {
                // Only the gravity of the existing layout params changes, e.g. position 5 becomes
                // BOTTOM | RIGHT; any exception here, a failed cast included, is logged.
                int layoutGravity = getLayoutGravityForPositionCode(position);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) bannerView.getLayoutParams();
                layoutParams.gravity = layoutGravity;
                bannerView.setLayoutParams(layoutParams);
            } catch (Exception ex) {
                Logger.e(TAG, "setPosition() on Android: ", ex);
            }
        });
    }

    @Override
    public void setAnimType(OAMBanner.AnimType animType) {
        // Unlike the other setters there is no equality check, so the same type is pushed again to
        // a live banner.
        this.animType = animType;

        if (isNullOfBannerView(false)) {
            return;
        }

        UnitySyncTask.runOnUiThread(() -> {
            try {
                bannerView.setAnimType(animType);
            } catch (Exception ex) {
                Logger.e(TAG, "setAnimType() on Android: ", ex);
            }
        });
    }

    @Override
    public void setAutoBgColor(boolean autoBgColor) {
        if (isAutoBgColor != autoBgColor) {
            isAutoBgColor = autoBgColor;
        } else {
            return;
        }

        if (isNullOfBannerView(false)) {
            return;
        }

        UnitySyncTask.runOnUiThread(() -> {
            try {
                bannerView.setAutoBgColor(autoBgColor);
            } catch (Exception ex) {
                Logger.e(TAG, "setAutoBgColor() on Android: ", ex);
            }
        });
    }

    /** Creates an TaltaRel banner view in the Unity layout. */
    public void create(final String placementId) {
        // The banner field is assigned only when this task runs inside createOAMBanner.
        UnitySyncTask.runOnUiThread(() -> {
            try {
                Logger.d(TAG, "Calling create() on Android");
                Logger.d(TAG, "placementId: " + placementId);
                createOAMBanner(placementId);
            } catch (Exception ex) {
                Logger.e(TAG, "create() on Android", ex);
            }
        });
    }

    /** Creates the underlying TaltaRel banner view. */
    private void createOAMBanner(String placementId) {
        try {
            // Gravity comes from the stored position code and is fixed in the constructor; later
            // moves go through setPosition.
            int layoutGravity = getLayoutGravityForPositionCode(positionCode);
            bannerView = new OAMBanner(getActivity(), layoutGravity);
            bannerView.setPlacementId(placementId);
            // Every stored setting is copied over, so values given before create() take effect
            // here.
            bannerView.setAutoBgColor(isAutoBgColor);
            bannerView.setNetworkScheduleTimeout(networkScheduleTimeout);
            bannerView.setRefreshTime(refreshTime);
            bannerView.setMediationExtras(mediationExtras);
            bannerView.setAnimType(animType);
            bannerView.setSize(adSize);
            // The relay reads the listener field when each event fires, so setEventListener works
            // before or after create(); with no listener events are dropped, though load failures
            // are still logged.
            bannerView.setEventListener(new IOAMBannerEventListener() {
                @Override
                public void onLoaded() {
                    if (listener != null)
                        listener.onLoaded();
                }

                @Override
                public void onLoadFailed(OAMError error
                ) {
                    if (listener != null) {
                        listener.onLoadFailed(error);
                    }

                    Logger.e(TAG, "onLoadFailed(): " + error);
                }

                @Override
                public void onClicked() {
                    if (listener != null)
                        listener.onClicked();
                }
            });


            Logger.d(TAG, "OAMBannerView created on Android");
        } catch (Exception ex) {
            Logger.e(TAG, "createOamBanner() on Android", ex);
        }
    }

    private int getLayoutGravityForPositionCode(int positionCode) {
        // Top-left is the fallback for codes outside 0 to 6, e.g. 9 logs a warning and returns TOP
        // | LEFT; code 2 maps to the same value on purpose of its own case.
        int layoutGravity = Gravity.TOP | Gravity.LEFT;
        switch (positionCode)
        {
            case 0: layoutGravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;break;
            case 1: layoutGravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;break;
            case 2: layoutGravity = Gravity.TOP | Gravity.LEFT;break;
            case 3: layoutGravity = Gravity.TOP | Gravity.RIGHT;break;
            case 4: layoutGravity = Gravity.BOTTOM | Gravity.LEFT;break;
            case 5: layoutGravity = Gravity.BOTTOM | Gravity.RIGHT;break;
            case 6: layoutGravity = Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL;break;
            default:
                Logger.w(TAG, String.format("An attempt was made to serve an ad with an invalid ad placement: %s", positionCode));
                break;
        }
        return layoutGravity;
    }

    /** Checks if the TaltaRel banner view is {@code null}. */
    private boolean isNullOfBannerView(boolean showLog) {
        // showLog is true for load, pause, resume and isLoaded, and false for destroy and the
        // setters, which return quietly.
        boolean result = bannerView == null;
        if (result && showLog) {
            Logger.d(TAG, "The banner view is null.");
        }

        return result;
    }
}
