package io.github.caldeza.api

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import io.github.caldeza.model.UniversalLocalCache

/**
 * Description :   The UniversalApiClient over the app's local cache.
 */
internal class UniversalApiClientImpl(
    activity: Activity,
    private val localCache: UniversalLocalCache
) : UniversalApiClient {

    /**
     * Only stores the flag; it lasts across restarts because the cache is kept in
     * SharedPreferences.
     */
    override fun setupSDK() {
        localCache.isSetUp = true
    }

    // The Custom Tabs intent: a VIEW intent that carries the session extra (no session here).
    override fun openCustomTabView(activity: Activity, url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // The session key must be present in the extras even with a null binder, since its
        // presence marks the intent as a Custom Tabs request.
        intent.putExtras(Bundle().apply { putBinder(EXTRA_SESSION, null) })
        activity.startActivity(intent)
    }

    override fun logout(activity: Activity) {
        // Clears only the stored user id.
        localCache.signedInUser = null
    }

    private companion object {
        const val EXTRA_SESSION = "android.support.customtabs.extra.SESSION"
    }
}
