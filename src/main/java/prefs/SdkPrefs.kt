/*
 * Wraps the SDK's private shared-preferences file. It provides typed getters that use defaults for
 * missing keys, and a string writer that every setter goes through.
 */
package prefs

import android.app.Application
import android.content.Context
import android.content.SharedPreferences

class SdkPrefs(context: Application) {
    @JvmField
    val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun setAppKey(appKey: String?) {
        putString("adrop_appKey", appKey)
    }

    fun putString(key: String?, value: String?) {
        val editor = prefs.edit()
        editor.putString(key, value)
        // commit writes synchronously, so a read that follows sees the new value; its Boolean
        // success result is ignored.
        editor.commit()
    }

    /**
     * Returns true when the key was never written.
     */
    val isActive: Boolean
        get() = prefs.getBoolean("adrop_active", true)

    val appKey: String?
        get() = prefs.getString("adrop_appKey", null)

    val displayTag: String?
        get() = prefs.getString("adrop_displayTag", null)

    val displayTagMacro: String?
        get() = prefs.getString("adrop_displayTagMacro", null)

    val lastConfigAt: Long
        get() = prefs.getLong("adrop_lastConfigAt", 0)

    /**
     * A missing uid maps to an empty string, so callers always get a non-null value.
     */
    fun getUid(): String = prefs.getString("adrop_uid", null) ?: ""

    fun clearCustomProperty() {
        // Stores an empty JSON object instead of removing the key.
        putString(CUSTOM_PROPERTY, "{}")
    }

    companion object {
        const val PREFS_NAME: String = "io.adrop.ads"
        const val CUSTOM_PROPERTY: String = "CUSTOM_PROPERTY"
    }
}
