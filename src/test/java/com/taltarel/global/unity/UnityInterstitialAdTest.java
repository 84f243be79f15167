/*
 * Tests UnityInterstitialAd and UnityInterstitialVideoAd under Robolectric, calling them from a
 * separate thread as Unity's scripts do and serving ads from the local test server. One listener
 * class records every callback of both ad types as a string in events, so each test can assert the
 * exact order of events. The tests cover loading, colour extras, showing, taps, closing by button
 * or back key, and the failures that reach the listener.
 */
package com.taltarel.global.unity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;
import android.widget.VideoView;

import com.taltarel.global.OAMError;
import com.taltarel.global.StandInServerTest;
import com.taltarel.global.enums.OAMCloseEvent;
import com.taltarel.global.listener.IOAMInterstitialEventListener;
import com.taltarel.global.listener.IOAMInterstitialVideoEventListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UnityInterstitialAdTest extends StandInServerTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * One class implements both listener interfaces. The interstitial's onClosed(OAMCloseEvent)
     * records how the ad closed; the video's onClosed() records no cause.
     */
    private class Events implements IOAMInterstitialEventListener, IOAMInterstitialVideoEventListener {
        public void onLoaded() {
            events.add("onLoaded");
        }

        public void onLoadFailed(OAMError error) {
            events.add("onLoadFailed " + error);
        }

        public void onOpened() {
            events.add("onOpened");
        }

        public void onOpenFailed(OAMError error) {
            events.add("onOpenFailed " + error);
        }

        public void onClosed(OAMCloseEvent event) {
            events.add("onClosed " + event);
        }

        public void onClosed() {
            events.add("onClosed");
        }

        public void onClicked() {
            events.add("onClicked");
        }
    }

    /**
     * Create comes first, then listener and extras, then load, all on one Unity-style thread.
     */
    private UnityInterstitialAd loadInterstitial(String placementId, HashMap<String, Object> extras) {
        UnityInterstitialAd ad = new UnityInterstitialAd(activity);
        onUnityThread(() -> {
            ad.create(placementId);
            ad.setEventListener(new Events());
            ad.setCustomExtras(extras);
            ad.load();
        });
        return ad;
    }

    private static boolean isLoaded(IInterstitialAdClient ad) {
        // An array lets the lambda hand the result back out of the other thread.
        boolean[] loaded = new boolean[1];
        onUnityThread(() -> loaded[0] = ad.isLoaded());
        return loaded[0];
    }

    /**
     * The last request the server recorded, which after a load is that load's ad request.
     */
    private Map<String, String> lastAdRequest() {
        List<Map<String, String>> requests = server.requests();
        return requests.get(requests.size() - 1);
    }

    @Test
    public void interstitialLoadsShowsReportsTapAndCloses() {
        HashMap<String, Object> extras = new HashMap<>();
        extras.put("bg", "#FF0000");
        extras.put("tint", "#80FF0000");
        extras.put("title", "#abc");
        UnityInterstitialAd ad = loadInterstitial("inter-1", extras);
        waitForEvent("onLoaded");
        assertTrue(isLoaded(ad));
        assertEquals("INTERSTITIAL_AD", lastAdRequest().get("format"));
        // Colour strings go out as ARGB ints: "#FF0000" gets full alpha, 0xFFFF0000, which is
        // -65536.
        assertEquals("-65536", lastAdRequest().get("extras.bg"));
        // Here the alpha is given: 0x80FF0000 is sent as -2130771968.
        assertEquals(String.valueOf(0x80FF0000), lastAdRequest().get("extras.tint"));
        // The three-digit "#abc" is sent as the string it was.
        assertEquals("#abc", lastAdRequest().get("extras.title"));

        onUnityThread(ad::show);
        // Index 0 is onLoaded, so a successful show reports onOpened right after it.
        assertEquals("onOpened", events.get(1));
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        List<TextView> views = findAll(shown.getWindow().getDecorView(), TextView.class);
        assertEquals("INTERSTITIAL_AD ad for inter-1", views.get(0).getText().toString());
        // The first TextView is the ad; tapping it opens the landing URL and reports onClicked.
        views.get(0).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(server.url() + "/landing/inter-1", opened.getDataString());
        assertEquals("onClicked", events.get(2));

        // The second TextView closes the ad; the close is reported as CLOSE_BUTTON and the ad no
        // longer counts as loaded.
        views.get(1).performClick();
        assertFalse(shown.isShowing());
        assertEquals("onClosed CLOSE_BUTTON", events.get(3));
        assertFalse(isLoaded(ad));
        onUnityThread(ad::destroy);
    }

    @Test
    public void videoLoadsPlaysAndClosesWithTheBackKey() {
        UnityInterstitialVideoAd ad = new UnityInterstitialVideoAd(activity);
        onUnityThread(() -> {
            // The network timeout is set before create.
            ad.setNetworkScheduleTimeout(7);
            ad.create("video-1");
            ad.setEventListener(new Events());
            ad.load();
        });
        waitForEvent("onLoaded");
        boolean[] loaded = new boolean[2];
        // Both reads share one thread with show, so loaded[1] shows that show itself uses up the
        // loaded ad.
        onUnityThread(() -> {
            loaded[0] = ad.isLoaded();
            ad.show();
            loaded[1] = ad.isLoaded();
        });
        assertTrue(loaded[0]);
        assertFalse(loaded[1]);
        assertEquals("INTERSTITIAL_VIDEO_AD", lastAdRequest().get("format"));
        Dialog shown = ShadowDialog.getLatestDialog();
        VideoView video = findAll(shown.getWindow().getDecorView(), VideoView.class).get(0);
        assertEquals(server.url() + "/video/video-1.mp4", shadowOf(video).getVideoURIString());
        video.performClick();
        assertEquals("onClicked", events.get(2));

        shown.onBackPressed();
        // Idles the looper so the work the back press set off has run before the dialog and events
        // are checked.
        shadowOf(getMainLooper()).idle();
        assertFalse(shown.isShowing());
        // The video's close carries no cause, so the list ends in plain "onClosed".
        assertEquals(List.of("onLoaded", "onOpened", "onClicked", "onClosed"), events);
        onUnityThread(ad::destroy);
    }

    @Test
    public void failuresReachTheListener() {
        // An empty placement gets HTTP 400 from the server; showing that ad then fails with
        // NOT_LOADED.
        UnityInterstitialAd notLoaded = loadInterstitial("", new HashMap<>());
        waitFor(() -> !events.isEmpty());
        assertTrue(events.get(0), events.get(0).contains("HTTP 400"));
        onUnityThread(notLoaded::show);
        assertEquals("onOpenFailed OAMError{NOT_LOADED: No ad is loaded}", events.get(1));

        UnityInterstitialAd used = loadInterstitial("inter-2", new HashMap<>());
        waitForEvent("onLoaded");
        onUnityThread(used::show);
        // Events 2 and 3 are this ad's onLoaded and onOpened, so the back key's close is event 4.
        ShadowDialog.getLatestDialog().onBackPressed();
        shadowOf(getMainLooper()).idle();
        assertEquals("onClosed BACK_KEY", events.get(4));
        // An ad that was already shown and closed cannot be shown again; the second show reports
        // onOpenFailed.
        onUnityThread(used::show);
        assertTrue(events.get(5).startsWith("onOpenFailed"));

        serverDown();
        // With the server stopped, this load fails as event 6 with a refused connection.
        loadInterstitial("inter-3", new HashMap<>());
        waitFor(() -> events.size() == 7);
        assertTrue(events.get(6), events.get(6).contains("Connection refused"));
    }
}
