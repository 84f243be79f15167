package io.github.caldeza.api

import android.app.Activity

/**
 * Description :   A unified API client interface.
 */
interface UniversalApiClient {

    // Initialize the Universal SDK.
    fun setupSDK()

    // Open the given URL in a custom tab view.
    fun openCustomTabView(
        activity: Activity,
        url: String
    )

    // Log out the current user.
    fun logout(activity: Activity)

}
