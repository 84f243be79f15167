package io.github.caldeza.api

import android.app.Activity
import android.content.Context

import io.github.caldeza.model.UniversalLocalCache

/**
 * Description :   It is used to build the UniversalApiClient.
 */
class UniversalApiClientBuilder constructor(
    private val activity: Activity
) {
    /**
     * Application context is held so the cache does not keep the activity alive.
     */
    private val context: Context = activity.applicationContext

    // Build and return an instance of the UniversalApiClient interface
    fun build(): UniversalApiClient {
        // The package name is passed as the cache name, giving each app its own store.
        val localCache = UniversalLocalCache(
            context,
            context.packageName
        )

        return UniversalApiClientImpl(activity, localCache)
    }

}
