/*
 * Drives the SDK end to end under Robolectric: it points CentralProcessor at a locally started
 * server, then creates, loads and shows a banner, an interstitial and a video through the Unity
 * wrappers. Next it fills in an EmailDialog and clicks its Send control, and finally builds a
 * UniversalApiClient, calls openCustomTabView and logs out. Ad calls are made through
 * onUnityThread, and the shared loaded counter is what lets the test wait until all three ads have
 * answered. Each step prints what happened; nothing is asserted.
 */
import static com.taltarel.global.StandInServerTest.findAll;
import static com.taltarel.global.StandInServerTest.onUnityThread;
import static com.taltarel.global.StandInServerTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.taltarel.global.OAMBanner;
import com.taltarel.global.OAMError;
import com.taltarel.global.enums.OAMCloseEvent;
import com.taltarel.global.listener.IOAMBannerEventListener;
import com.taltarel.global.listener.IOAMInterstitialEventListener;
import com.taltarel.global.listener.IOAMInterstitialVideoEventListener;
import com.taltarel.global.ssp.common.dialog.CheckableView;
import com.taltarel.global.ssp.common.dialog.EmailDialog;
import com.taltarel.global.ssp.common.network.CentralProcessor;
import com.taltarel.global.unity.UnityBannerView;
import com.taltarel.global.unity.UnityInterstitialAd;
import com.taltarel.global.unity.UnityInterstitialVideoAd;

import io.github.caldeza.api.UniversalApiClient;
import io.github.caldeza.api.UniversalApiClientBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import sspserver.SspServerStandIn;

/**
 * Plays the host's part: Unity's scripts for the ads (from a thread of their own), and an app for
 * the e-mail dialog and the API client. Run it with "mvn -Pexample test".
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    /**
     * Incremented by each Printer's onLoaded; the first waitFor below ends when it reaches 3, one
     * per ad.
     */
    private int loaded;

    /** Prints each event that an ad reports. */
    private class Printer implements IOAMBannerEventListener, IOAMInterstitialEventListener, IOAMInterstitialVideoEventListener {
        /**
         * Label put in front of every printed event, so the output of the three ads can be told
         * apart.
         */
        private final String ad;

        Printer(String ad) {
            this.ad = ad;
        }

        /**
         * The only callback that changes shared state; the others just print.
         */
        public void onLoaded() {
            loaded++;
            System.out.println(ad + ": onLoaded");
        }

        public void onLoadFailed(OAMError error) {
            System.out.println(ad + ": onLoadFailed " + error);
        }

        public void onOpened() {
            System.out.println(ad + ": onOpened");
        }

        public void onOpenFailed(OAMError error) {
            System.out.println(ad + ": onOpenFailed " + error);
        }

        /**
         * Required by the interstitial's listener interface, which reports whether the Close label
         * or the back key closed the ad.
         */
        public void onClosed(OAMCloseEvent event) {
            System.out.println(ad + ": onClosed " + event);
        }

        /**
         * The video's listener interface has an onClosed with no argument, so both overloads are
         * needed for one Printer to serve every ad.
         */
        public void onClosed() {
            System.out.println(ad + ": onClosed");
        }

        public void onClicked() {
            System.out.println(ad + ": onClicked");
        }
    }

    @Test
    public void playTheHost() throws Exception {
        // The server's url() becomes the base URL that CentralProcessor reads on each request, so
        // the property must be set before any load.
        SspServerStandIn server = SspServerStandIn.start(0);
        System.setProperty(CentralProcessor.SERVER_URL_PROPERTY, server.url());
        // setup() takes the activity through creation and resumption, so views and dialogs can be
        // attached to it.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        UnityBannerView banner = new UnityBannerView(activity, OAMBanner.Size.BANNER_320X50, 1);
        UnityInterstitialAd interstitial = new UnityInterstitialAd(activity);
        UnityInterstitialVideoAd video = new UnityInterstitialVideoAd(activity);
        onUnityThread(() -> {
            banner.create("example-banner");
            banner.setEventListener(new Printer("banner"));
            banner.load();
            interstitial.create("example-interstitial");
            interstitial.setEventListener(new Printer("interstitial"));
            interstitial.load();
            video.create("example-video");
            video.setEventListener(new Printer("video"));
            video.load();
        });
        // Load answers are delivered asynchronously, so the test blocks here until all three
        // printers have seen onLoaded, before asking isLoaded or showing anything.
        waitFor(() -> loaded == 3);
        onUnityThread(() -> {
            System.out.println("isLoaded: banner " + banner.isLoaded() + ", interstitial " + interstitial.isLoaded()
                    + ", video " + video.isLoaded());
            interstitial.show();
        });
        // The interstitial's show() leaves its full-screen Dialog as the latest one Robolectric
        // has recorded.
        Dialog shown = ShadowDialog.getLatestDialog();
        // OAMFullScreenAd.show adds the ad's TextView to the root before the Close label, so the
        // second TextView found is taken to be Close; its click closes the ad with CLOSE_BUTTON.
        findAll(shown.getWindow().getDecorView(), TextView.class).get(1).performClick();
        onUnityThread(video::show);
        // Dialog.onBackPressed cancels a cancelable dialog, which reaches the cancel listener set
        // in OAMFullScreenAd.show and closes the video with BACK_KEY.
        ShadowDialog.getLatestDialog().onBackPressed();
        onUnityThread(() -> {
            banner.destroy();
            interstitial.destroy();
            video.destroy();
        });

        EmailDialog email = new EmailDialog(activity, android.R.style.Theme_Black_NoTitleBar, false, false, "example-app");
        email.show();
        findAll(email.getWindow().getDecorView(), EditText.class).get(0).setText("player");
        findAll(email.getWindow().getDecorView(), EditText.class).get(2).setText("I lost my items.");
        findAll(email.getWindow().getDecorView(), CheckableView.class).get(0).performClick();
        // The send control is found by its label, the same text as EmailDialogText.submitText.
        findAll(email.getWindow().getDecorView(), TextView.class).stream()
                .filter(v -> v.getText().toString().equals("Send")).findFirst().get().performClick();
        // The wait ends on the first toast of the run; its text is printed together with whether
        // the dialog is still showing.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        System.out.println("e-mail dialog: " + ShadowToast.getTextOfLatestToast() + " (showing: " + email.isShowing() + ")");

        UniversalApiClient client = new UniversalApiClientBuilder(activity).build();
        client.setupSDK();
        client.openCustomTabView(activity, "https://example.com/terms");
        // Robolectric queues each intent the activity starts; this takes the oldest one not yet
        // taken, which is expected to come from openCustomTabView.
        Intent started = shadowOf(activity).getNextStartedActivity();
        System.out.println("API client started: " + started.getAction() + " " + started.getDataString() + " with "
                + String.join(", ", started.getExtras().keySet()));
        client.logout(activity);
        System.out.println("API client: logged out");
        server.stop();
    }
}
