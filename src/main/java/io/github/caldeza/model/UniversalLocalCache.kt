package io.github.caldeza.model

import android.content.Context

/**
 * Description :   The client's local store, kept in the app's SharedPreferences file of the given name.
 */
class UniversalLocalCache(context: Context, name: String) {

    /**
     * Caches built with the same context and name share one file, so a write through one is read
     * by the others. apply() writes to disk later, but reads in this process see the value at
     * once.
     */
    private val preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    // Whether setupSDK() has run for this app.
    var isSetUp: Boolean
        get() = preferences.getBoolean(KEY_SET_UP, false)
        set(value) = preferences.edit().putBoolean(KEY_SET_UP, value).apply()

    // The signed-in user's id; null when nobody is signed in.
    var signedInUser: String?
        get() = preferences.getString(KEY_SIGNED_IN_USER, null)
        set(value) = preferences.edit().putString(KEY_SIGNED_IN_USER, value).apply()

    private companion object {
        // Renaming these keys loses the values already stored.
        const val KEY_SET_UP = "set_up"
        const val KEY_SIGNED_IN_USER = "signed_in_user"
    }
}
