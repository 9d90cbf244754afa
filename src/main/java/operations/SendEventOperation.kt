/*
 * Sends one named event and its params through the SDK client, returning sendEvent's result.
 */
package operations

import sdk.AdropSdk

class SendEventOperation(val eventName: String, val params: String) {
    suspend fun send(): Boolean = AdropSdk.getInstance().client().sendEvent(eventName, params)
}
