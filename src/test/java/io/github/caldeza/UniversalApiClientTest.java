/*
 * Checks the client made by UniversalApiClientBuilder against a UniversalLocalCache over the
 * preferences file named after the app's package. Also checks that result-code lookups find known
 * codes and throw on unknown ones.
 */
package io.github.caldeza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import io.github.caldeza.api.UniversalApiClient;
import io.github.caldeza.api.UniversalApiClientBuilder;
import io.github.caldeza.model.UniversalLocalCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.NoSuchElementException;

@RunWith(RobolectricTestRunner.class)
public class UniversalApiClientTest {

    @Test
    public void builtClientSetsUpOpensACustomTabAndLogsOut() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The builder's client is expected to use this same file, so values it writes show through
        // this separate cache instance.
        UniversalLocalCache cache = new UniversalLocalCache(activity, activity.getPackageName());
        cache.setSignedInUser("player-1");

        UniversalApiClient client = new UniversalApiClientBuilder(activity).build();
        client.setupSDK();
        // A fresh cache reads the flag from preferences, so setupSDK must have stored it there.
        assertTrue(new UniversalLocalCache(activity, activity.getPackageName()).isSetUp());

        client.openCustomTabView(activity, "https://example.com/terms");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.com/terms", intent.getDataString());
        // The session extra is present even though its value is null.
        assertTrue(intent.getExtras().containsKey("android.support.customtabs.extra.SESSION"));

        client.logout(activity);
        // Logout clears the user seen through the cache made earlier.
        assertNull(cache.getSignedInUser());
    }

    @Test
    public void resultCodesMapToTheirConstantsAndUnknownOnesThrow() {
        assertEquals(ApiErrorCode.AUTHENTICATION_AGENT_ERROR, ApiErrorCode.Companion.fromInt(7002));
        assertEquals(ApiResponseCode.SUCCESS, ApiResponseCode.Companion.fromInt(5000));
        // 1234 matches no constant, and the lookup throws NoSuchElementException rather than
        // returning null.
        assertThrows(NoSuchElementException.class, () -> ApiErrorCode.Companion.fromInt(1234));
        assertThrows(NoSuchElementException.class, () -> ApiResponseCode.Companion.fromInt(1234));
    }
}
