package operations

import org.json.JSONObject
import prefs.SdkPrefs

/**
 * Stores one checked property under CUSTOM_PROPERTY; a null value removes the key.
 */
class SendPropertyOperation(val key: String, val value: Any?, private val prefs: SdkPrefs) {
    fun store() {
        val properties = JsonParser().parse(prefs.prefs.getString(SdkPrefs.CUSTOM_PROPERTY, "{}"))
        if (value == null) properties.remove(key) else properties.put(key, value)
        prefs.putString(SdkPrefs.CUSTOM_PROPERTY, properties.toString())
    }
}
