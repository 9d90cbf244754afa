/*
 * Tests the banner view end to end on Robolectric. banner builds a view in a fresh activity, logs
 * each listener callback as a string in events, and calls load. loaded waits for a chosen event,
 * takes the web view the banner added as its first child, and plays its page-load callbacks. The
 * tests check the loaded markup, failures before initialization and for unknown, inactive or
 * wrong-format units, one impression and one tracked click against the test server's event counts,
 * and that a cached ad serves exactly one later load.
 */
package ads.view

import ads.webview.AdWebViewImpl
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup.LayoutParams
import android.webkit.WebResourceRequest
import errors.ErrorCode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sdk.AdropSdk
import testing.TestSdk
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AdViewTest {
    /**
     * Shared by every banner a test builds, so assertions see callbacks from all of them in
     * arrival order; failures are logged by the error code's enum name.
     */
    private val events = mutableListOf<String>()

    private fun banner(unit: String = "banner-unit") = Robolectric.buildActivity(Activity::class.java).setup().get().let { activity ->
        AdView(activity).apply {
            unitId = unit
            listener = object : AdViewListener {
                override fun onAdReceived(adView: AdView) { events += "received" }
                override fun onAdFailedToReceive(adView: AdView, errorCode: ErrorCode) { events += errorCode.name }
                override fun onAdImpression(adView: AdView) { events += "impression" }
                override fun onAdClicked(adView: AdView) { events += "clicked" }
            }
            activity.setContentView(this, LayoutParams(LayoutParams.MATCH_PARENT, 100))
            load()
        }
    }

    /**
     * The second wait makes sure markup has been handed to the web view before the success
     * callbacks are played on its shadow.
     */
    private fun loaded(adView: AdView, heard: String = "received"): AdWebViewImpl {
        TestSdk.await { heard in events }
        val webView = adView.getChildAt(0) as AdWebViewImpl
        TestSdk.await { shadowOf(webView).lastLoadDataWithBaseURL != null }
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks()
        return webView
    }

    /**
     * Starts the test server, then waits until the fetched config carries the {{markup}} display
     * tag macro, so later steps do not race the config request.
     */
    private fun startedConfigured() =
        TestSdk.start().also { TestSdk.await { AdropSdk.getInstance().config.displayTagMacro == "{{markup}}" } }

    @Test
    fun bannerShowsItsMarkupInsideTheDisplayTag() {
        startedConfigured()
        val data = shadowOf(loaded(banner())).lastLoadDataWithBaseURL.data
        assertTrue(data, data.contains("<div id='ad'><a id='cta' href='https://example.com/banner'>"))
    }

    @Test
    fun loadFailsBeforeInitializeAndForUnknownUnits() {
        AdropSdk.getInstance().app = null // as before SdkInitializer.initialize
        banner()
        // With no app set, the first banner fails with ERROR_CODE_INITIALIZE; after
        // startedConfigured the second, for an unknown unit, fails with ERROR_CODE_AD_NO_FILL.
        TestSdk.await { events.isNotEmpty() }
        startedConfigured()
        banner("unknown-unit")
        TestSdk.await { events.size == 2 }
        assertEquals(listOf("ERROR_CODE_INITIALIZE", "ERROR_CODE_AD_NO_FILL"), events)
    }

    @Test
    fun inactiveSdkInProductionRefusesNonTestUnits() {
        TestSdk.start(production = true, usageLimit = 0)
        // Once config turns inactive in production, an ordinary unit is refused as inactive, while
        // PUBLIC_TEST_UNIT_ID still reaches the server and gets the usage limit error.
        TestSdk.await { !AdropSdk.getInstance().config.active }
        banner()
        TestSdk.await { events.size == 1 }
        banner("PUBLIC_TEST_UNIT_ID")
        TestSdk.await { events.size == 2 }
        assertEquals("ERROR_CODE_AD_INACTIVE", events[0])
        assertEquals("ERROR_CODE_ACCOUNT_USAGE_LIMIT_EXCEEDED", events[1])
    }

    @Test
    fun moreThanHalfVisibleTracksOneImpression() {
        val server = startedConfigured()
        loaded(banner())
        TestSdk.await { "impression" in events && server.eventCount("AD_IMPR") == 1 }
        // Advancing the main looper by a second and then sleeping gives any repeated impression a
        // chance to happen; both the listener count and the server count must still be one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        Thread.sleep(300)
        assertEquals(1, events.count { it == "impression" })
        assertEquals(1, server.eventCount("AD_IMPR"))
    }

    @Test
    fun adOfAnotherFormatIsRefusedAndNeverCountsAsShown() {
        val server = startedConfigured()
        // A native unit shown in a banner is expected to fail with AD_NO_FILL, so loaded waits for
        // that event instead of received.
        loaded(banner("native-unit"), "ERROR_CODE_AD_NO_FILL")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        Thread.sleep(300)
        assertEquals(listOf("ERROR_CODE_AD_NO_FILL"), events)
        assertEquals(0, server.eventCount("AD_IMPR"))
    }

    @Test
    fun clickOpensTheDestinationAndIsTrackedOnce() {
        val server = startedConfigured()
        val webView = loaded(banner())
        // A main-frame GET with a user gesture on the banner's link, as a tap would produce.
        val click = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("https://example.com/banner")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, click)
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://example.com/banner", intent.dataString)
        TestSdk.await { server.eventCount("AD_CLICK") == 1 }
        // A second tap still reaches the listener, so clicked appears twice, yet half a second
        // later the server has counted only one AD_CLICK.
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, click)
        TestSdk.await { events.count { it == "clicked" } == 2 }
        Thread.sleep(500)
        assertEquals(1, server.eventCount("AD_CLICK"))
    }

    @Test
    fun cachedAdServesOneLoad() {
        val server = startedConfigured()
        // After cacheAd, the next banner is received without any /request-ads; the third banner
        // finds nothing cached and must request again.
        loaded(banner()).cacheAd()
        server.paths.clear()
        banner()
        TestSdk.await { events.count { it == "received" } == 2 }
        assertFalse("/request-ads" in server.paths)
        banner()
        TestSdk.await { "/request-ads" in server.paths }
    }
}
