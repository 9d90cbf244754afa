package operations

import prefs.SdkPrefs
import sdk.AdropSdk

/**
 * Sends all stored properties; a successful send clears the pending request time, a failed one
 * leaves it for syncIfRequested.
 */
class SyncPropertiesOperation(private val prefs: SdkPrefs) {
    suspend fun sync(): Boolean {
        val properties = prefs.prefs.getString(SdkPrefs.CUSTOM_PROPERTY, "{}") ?: "{}"
        val synced = AdropSdk.getInstance().client().sendEvent(SdkPrefs.CUSTOM_PROPERTY, properties)
        if (synced) prefs.prefs.edit().remove("CUSTOM_PROPERTY_REQUEST_AT").commit()
        return synced
    }
}
