/*
 * Drives UnityBannerView as Unity's scripts do, making each call from a separate thread through
 * onUnityThread while the main looper keeps running. The local test server answers ad requests
 * with text naming the format, placement and size, and landing URLs under its own address.
 * Listener callbacks are recorded as strings in events, which the tests wait on. The tests cover
 * loading, tapping and destroying, position codes, timed refresh with pause and resume, and failed
 * loads.
 */
package com.taltarel.global.unity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltarel.global.OAMBanner;
import com.taltarel.global.OAMError;
import com.taltarel.global.StandInServerTest;
import com.taltarel.global.listener.IOAMBannerEventListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class UnityBannerViewTest extends StandInServerTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Runs the whole setup in one thread in this order: extras, refresh time, create, listener,
     * then load. onUnityThread returns once that thread ends, while the load result arrives later
     * on the main looper.
     */
    private UnityBannerView createBanner(String placementId, int positionCode, int refreshTime) {
        UnityBannerView banner = new UnityBannerView(activity, OAMBanner.Size.BANNER_320X50, positionCode);
        HashMap<String, Object> extras = new HashMap<>();
        extras.put("network", "house");
        onUnityThread(() -> {
            banner.setMediationExtras(extras);
            banner.setRefreshTime(refreshTime);
            banner.create(placementId);
            banner.setEventListener(new IOAMBannerEventListener() {
                @Override
                public void onLoaded() {
                    events.add("onLoaded");
                }

                @Override
                public void onLoadFailed(OAMError error) {
                    events.add("onLoadFailed " + error);
                }

                @Override
                public void onClicked() {
                    events.add("onClicked");
                }
            });
            banner.load();
        });
        return banner;
    }

    private OAMBanner bannerView() {
        // The banner's view is attached under the activity's window, so the first OAMBanner found
        // there is this banner.
        return findAll(activity.getWindow().getDecorView(), OAMBanner.class).get(0);
    }

    private int gravity() {
        // The banner sits in a LinearLayout, so its position shows up as its layout gravity.
        return ((LinearLayout.LayoutParams) bannerView().getLayoutParams()).gravity;
    }

    private long adRequests() {
        // Counts only /ad requests, so the landing and other paths the server records are not
        // counted.
        return server.requests().stream().filter(r -> r.get("path").equals("/ad")).count();
    }

    @Test
    public void bannerShowsTheAdForItsPlacementAndReportsTaps() {
        // Position code 1 places the banner at the bottom centre; refresh time 0 is used in the
        // tests that do not check refresh.
        UnityBannerView banner = createBanner("main-banner", 1, 0);
        waitForEvent("onLoaded");
        boolean[] loaded = new boolean[1];
        onUnityThread(() -> loaded[0] = banner.isLoaded());
        assertTrue(loaded[0]);
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, gravity());
        TextView ad = findAll(bannerView(), TextView.class).get(0);
        assertEquals("BANNER_AD ad for main-banner (320x50)", ad.getText().toString());
        assertEquals(320, ad.getLayoutParams().width);
        // Mediation extras reach the server as request fields named "extras." followed by their
        // key.
        assertEquals("house", server.requests().get(0).get("extras.network"));
        int adColor = ((ColorDrawable) bannerView().getBackground()).getColor();
        // Automatic background colour is never set before this point, yet the banner already shows
        // a colour; turning it off leaves a transparent background.
        assertNotEquals(Color.TRANSPARENT, adColor);
        onUnityThread(() -> banner.setAutoBgColor(false));
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) bannerView().getBackground()).getColor());

        ad.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(server.url() + "/landing/main-banner", opened.getDataString());
        assertTrue(events.contains("onClicked"));

        // Kept before destroy because destroy removes the view from the window, and bannerView()
        // would then find nothing.
        OAMBanner view = bannerView();
        onUnityThread(banner::destroy);
        assertNull(view.getParent());
        assertFalse(banner.isLoaded());
    }

    @Test
    public void positionCodesMoveTheBanner() {
        UnityBannerView banner = createBanner("p", 0, 0);
        // The expected gravity for each position code, indexed by code, from 0 to 6.
        int[] expected = {Gravity.TOP | Gravity.CENTER_HORIZONTAL, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,
                Gravity.TOP | Gravity.LEFT, Gravity.TOP | Gravity.RIGHT, Gravity.BOTTOM | Gravity.LEFT,
                Gravity.BOTTOM | Gravity.RIGHT, Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL};
        assertEquals(expected[0], gravity());
        for (int code = 1; code < expected.length; code++) {
            int position = code;
            onUnityThread(() -> banner.setPosition(position));
            assertEquals(expected[code], gravity());
            // The parent layout takes the same gravity as the banner.
            assertEquals(expected[code], ((LinearLayout) bannerView().getParent()).getGravity());
        }
        // Code 9 is beyond the table and puts the banner at top left.
        onUnityThread(() -> banner.setPosition(9));
        assertEquals(Gravity.TOP | Gravity.LEFT, gravity());
    }

    @Test
    public void refreshReloadsUntilPausedAndResumes() throws InterruptedException {
        // A refresh time of 2 seconds.
        UnityBannerView banner = createBanner("refreshing", 1, 2);
        waitFor(() -> events.size() == 1);
        // Moves the main looper's clock forward two seconds, so the refresh scheduled after the
        // first load runs and sends the second /ad request.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(() -> events.size() == 2);
        assertEquals(2, adRequests());

        onUnityThread(banner::onPause);
        // Ten seconds, five refresh periods, go by while paused; the real sleep gives a request
        // that went out off the main thread time to reach the server.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        Thread.sleep(500); // time for a request that should not go out
        assertEquals(2, adRequests());

        onUnityThread(banner::onResume);
        // After resuming, one more period brings exactly one more load, so the count reaches
        // three.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(() -> events.size() == 3);
        assertEquals(3, adRequests());
    }

    @Test
    public void anEmptyPlacementOrADownServerFailsTheLoad() {
        // The server rejects an empty placement with HTTP 400 and the reason "placement_id is
        // required", and the listener receives it as a REQUEST_FAILED error.
        UnityBannerView banner = createBanner("", 1, 0);
        waitFor(() -> !events.isEmpty());
        assertTrue(events.get(0), events.get(0).startsWith("onLoadFailed OAMError{REQUEST_FAILED: HTTP 400"));
        assertTrue(events.get(0).contains("placement_id is required"));

        serverDown();
        // With the server stopped, the connection is refused and the load fails; the first banner,
        // which never loaded, still reports not loaded.
        createBanner("p", 1, 0);
        waitFor(() -> events.size() == 2);
        assertTrue(events.get(1), events.get(1).contains("Connection refused"));
        assertFalse(banner.isLoaded());
    }
}
