/*
 * Launches the splash ad activity against the test server and records each ViewState event with
 * the time it arrived. Tests cover a first launch that fetches and shows an ad then opens the
 * target activity, a later launch served from the list and image cached in the splash preferences
 * and files, an ad list that comes after the request timeout, a loader that gets no ad without a
 * unit id or when the country is refused, and an inactive production SDK that clears the cache.
 */
package io.adrop.ads.splash

import android.content.Context
import android.os.Looper
import app.lorsaria.SplashAd
import app.lorsaria.SplashAdLoader
import errors.ErrorCode
import listeners.ViewState
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sdk.AdropSdk
import testing.TestSdk
import types.AdType
import types.AdType.*
import java.io.File
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class SplashAdActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("io.adrop.ads.splash_ad", Context.MODE_PRIVATE)
    private val events = CopyOnWriteArrayList<Pair<AdType, Long>>()
    private val types get() = events.map { it.first }
    /**
     * Time of the first event of the given type; throws if none came.
     */
    private fun at(type: AdType) = events.first { it.first == type }.second

    // The test resources set the unit id to splash-unit and the target activity, as an app does.
    private fun launch() = Robolectric.buildActivity(AdropSplashAdActivity::class.java).also {
        // The listener is set before setup, so events from onCreate onward are captured.
        it.get().eventListener = object : ViewState {
            override fun onEvent(adType: AdType, errorCode: ErrorCode?, isAdLoaded: Boolean?) {
                events += adType to System.currentTimeMillis()
            }
        }
    }.setup().get()

    @Test
    fun firstLaunchShowsTheRequestedAdThenClosesIntoTheTarget() {
        val server = TestSdk.start()
        val activity = launch()
        TestSdk.await { activity.isFinishing }
        // The impression timer starts before the image is decoded, so VALID and AD_IMPR come in either order.
        assertEquals(setOf(VALID, AD_IMPR), types.take(2).toSet())
        assertEquals(listOf(CLOSE), types.drop(2))
        assertNotNull(activity.imageView.drawable)
        assertTrue("/images/splash.png" in server.paths)
        // Both timers start when the ad is shown: the impression at 500 ms, the close at the ad's 1000 ms.
        assertTrue(at(CLOSE) - at(AD_IMPR) in 350..1300)
        // Closing starts android.app.Activity as the target.
        assertEquals("android.app.Activity", shadowOf(app).nextStartedActivity.component?.className)
        TestSdk.await { server.eventCount("AD_IMPR") == 1 && server.eventCount("AD_TRY") > 0 }
        // Exactly one AD_TRY, and the impression's extra is the ad id and the unit id joined by @.
        assertEquals(1, server.eventCount("AD_TRY"))
        assertEquals("adrop_s1:401@splash-unit", server.events.first { it["eventName"] == "AD_IMPR" }["extra"])
    }

    @Test
    fun laterLaunchShowsACachedAdAtOnceAndCachesTheRest() {
        val server = TestSdk.start()
        val shown = SplashAd("adrop_s1:401", "${server.baseUrl}/images/splash.png", 0, Long.MAX_VALUE, 1000)
        val rest = SplashAd("adrop_s2:402", "${server.baseUrl}/images/icon.png", 0, Long.MAX_VALUE, 1000)
        SplashAdLoader(app, "", 0).getImageFile(shown.creative)!!.writeBytes(File("stubs/adserver/images/splash.png").readBytes())
        // The shown ad's image is written to its file in advance and both ads are stored as a JSON
        // list under the unit's key with a fresh updated time, so launch can show the first ad
        // without fetching anything.
        prefs.edit().putString("adrop_splash_ads_splash-unit", JSONArray(listOf(shown, rest).map { JSONObject(it.toString()) }).toString())
            .putLong("adrop_splash_ads_updated_at_splash-unit", System.currentTimeMillis()).commit()
        val activity = launch()
        // VALID is checked with no wait, so the cached ad was shown during setup; afterwards only
        // the other ad's image is fetched, never splash.png, which is already on disk.
        assertTrue(VALID in types)
        TestSdk.await { "/images/icon.png" in server.paths }
        assertTrue("/images/splash.png" !in server.paths)
        activity.closeActivity()
    }

    @Test
    fun noAdBeforeTheRequestTimeoutClosesAsInvalid() {
        val server = TestSdk.start()
        // A request whose body never comes holds the stand-in, so the ad list comes too late.
        Socket("127.0.0.1", 18766).use {
            it.getOutputStream().write("POST / HTTP/1.1\r\nHost: x\r\nContent-Length: 9\r\n\r\n".toByteArray())
            val activity = launch()
            TestSdk.await { activity.isFinishing }
        }
        // With the ad list late, the activity reports INVALID, closes and never fetches the image.
        assertEquals(listOf(INVALID, CLOSE), types)
        assertTrue("/images/splash.png" !in server.paths)
        // The ad list comes once the held request ends (the preload stores it): nothing follows.
        TestSdk.await { prefs.contains("adrop_splash_ads_splash-unit") }
        // Sleeping and idling the main looper after the list is stored gives any late display a
        // chance; the events must stay INVALID then CLOSE.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(INVALID, CLOSE), types)
    }

    @Test
    fun noAdWithoutUnitIdOrWhenTheSdkRefusesTheCountry() {
        // Seeded with a default SplashAd so the two loads can be seen to append one null each.
        val got = mutableListOf<SplashAd?>(SplashAd())
        // Only ZZ is a target country, so the SDK refuses the device's country.
        TestSdk.start(targetCountries = arrayOf("ZZ"))
        SplashAdLoader(app, "splash-unit", 1000).load { got += it }
        TestSdk.start()
        SplashAdLoader(app, "", 1000).load { got += it }
        assertEquals(listOf(SplashAd(), null, null), got)
    }

    @Test
    fun inactiveSdkInProductionClearsTheCache() {
        TestSdk.start(production = true, usageLimit = 0)
        TestSdk.await { !AdropSdk.getInstance().config.active }
        val loader = SplashAdLoader(app, "splash-unit", 1000)
        val image = loader.getImageFile("cached")!!.apply { writeText("png") }
        prefs.edit().putString("adrop_splash_ads_splash-unit", "[]").commit()
        var got: SplashAd? = SplashAd()
        // got is checked with no wait, so the inactive SDK answers null during load; the cached
        // image and the unit's stored list are then deleted.
        loader.load { got = it }
        assertNull(got)
        TestSdk.await { !image.exists() && !prefs.contains("adrop_splash_ads_splash-unit") }
    }
}
