package operations

import prefs.SdkPrefs
import properties.CustomProperties

/**
 * Stores one checked property under CUSTOM_PROPERTY; a null value removes the key.
 */
class SendPropertyOperation(val key: String, val value: Any?, private val prefs: SdkPrefs) {
    fun store() {
        val properties = CustomProperties.loadCustomProperties()
        if (value == null) properties.remove(key) else properties.put(key, value)
        prefs.putString(SdkPrefs.CUSTOM_PROPERTY, properties.toString())
    }
}
