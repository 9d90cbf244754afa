/*
 * Tests CustomProperties against the TestSdk server. A property that is set is stored locally and
 * sent as a CUSTOM_PROPERTY event carrying the property in its extra JSON; the
 * CUSTOM_PROPERTY_REQUEST_AT preference is cleared once that send succeeds. Out-of-range
 * properties are not stored, a send refused by the usage limit leaves the preference set until
 * syncIfRequested resends it, and sendEvent puts its params in extra.
 */
package properties

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sdk.AdropSdk
import testing.TestSdk

@RunWith(RobolectricTestRunner::class)
class CustomPropertiesTest {
    @Test
    fun propertyIsStoredAndSynced() {
        val server = TestSdk.start()
        CustomProperties.setCustomProperty("level", 7)
        TestSdk.await { server.eventCount("CUSTOM_PROPERTY") == 1 }
        assertEquals(7, CustomProperties.loadCustomProperties().getInt("level"))
        // extra arrives as a JSON string and is parsed again.
        assertEquals(7, JSONObject(server.events.last().getString("extra")).getInt("level"))
        val prefs = AdropSdk.getInstance().config.prefs.prefs
        TestSdk.await { !prefs.contains("CUSTOM_PROPERTY_REQUEST_AT") }
    }

    @Test
    fun propertiesPastTheLimitsAreDropped() {
        val server = TestSdk.start()
        // A 65-character key, a 257-character value and 9007199254740992 (2^53) are each left out
        // of storage, while a 256-character value is kept.
        CustomProperties.setCustomProperty("k".repeat(65), "v")
        CustomProperties.setCustomProperty("long", "v".repeat(257))
        CustomProperties.setCustomProperty("big", 9007199254740992L)
        CustomProperties.setCustomProperty("ok", "v".repeat(256))
        TestSdk.await { server.eventCount("CUSTOM_PROPERTY") >= 1 }
        // Gives later writes time to finish, so the stored keys are final.
        Thread.sleep(200)
        val stored = CustomProperties.loadCustomProperties()
        assertEquals(listOf("ok"), stored.keys().asSequence().toList())
    }

    @Test
    fun failedSyncIsResentOnRequest() {
        // A limit of 1 lets the startup remote-config request through, so the property's event
        // request is answered 401 by the server.
        val server = TestSdk.start(usageLimit = 1)
        TestSdk.await { server.paths.isNotEmpty() }
        CustomProperties.setCustomProperty("vip", true)
        val prefs = AdropSdk.getInstance().config.prefs.prefs
        TestSdk.await { prefs.contains("CUSTOM_PROPERTY_REQUEST_AT") && server.paths.size >= 2 }
        Thread.sleep(200)
        // The server records event params only after the limit check, so the refused send leaves
        // no CUSTOM_PROPERTY event.
        assertFalse(server.events.any { it.getString("eventName") == "CUSTOM_PROPERTY" })
        // With no limit left for the key, the server no longer counts requests against it.
        server.usageLimits.clear()
        CustomProperties.syncIfRequested()
        TestSdk.await { server.eventCount("CUSTOM_PROPERTY") == 1 && !prefs.contains("CUSTOM_PROPERTY_REQUEST_AT") }
    }

    @Test
    fun eventIsSentWithItsParams() {
        val server = TestSdk.start()
        CustomProperties.sendEvent("purchase", CustomParams.ParamsBuilder().putString("item", "sword").putInt("count", 2).build())
        TestSdk.await { server.eventCount("purchase") == 1 }
        // extra keeps the order the builder put the params in.
        assertEquals("""{"item":"sword","count":2}""", server.events.last().getString("extra"))
    }
}
