/*
 * Runs the interstitial ad through load, show, click and close against the test server, finding
 * its web view in AdWebViewCache by transaction id. load clears any web view under that id, starts
 * the ad loading, waits for a web view to be cached, fires its page-finished callback by hand and
 * waits for a listener call; every callback is logged as a string in heard. Other tests cover
 * unknown and wrong-format units, a result dropped when the context is gone, and show with nothing
 * loaded.
 */
package interstitial

import ads.Ad
import ads.AdListener
import android.app.Activity
import android.content.Context
import android.content.Intent
import errors.ErrorCode
import io.adrop.ads.interstitial.AdropInterstitialAdActivity
import model.AdData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.TestSdk
import webview.AdWebViewCache
import java.lang.ref.WeakReference

@RunWith(RobolectricTestRunner::class)
class InterstitialTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val heard = mutableListOf<String>()
    private val listener = object : AdListener {
        override fun onAdReceived(ad: Ad) { heard += "received" }
        override fun onAdFailedToReceive(ad: Ad, errorCode: ErrorCode) { heard += "failed $errorCode" }
        override fun onAdDidPresentFullScreen(ad: Ad) { heard += "present" }
        override fun onAdFailedToShowFullScreen(ad: Ad, errorCode: ErrorCode) { heard += "show failed $errorCode" }
        override fun onAdDidDismissFullScreen(ad: Ad) { heard += "dismiss" }
        override fun onAdImpression(ad: Ad) { heard += "impression" }
        override fun onAdClicked(ad: Ad) { heard += "click" }
    }

    // Robolectric 4.18 plays no page load by itself: the load client hears the page finish here.
    private fun finishPage(txId: String) =
        AdWebViewCache.get(txId)!!.let { shadowOf(it).webViewClient.onPageFinished(it, null) }

    private fun load(unitId: String, txId: String): Ad {
        // Removing first stops a web view left under the same id by an earlier load from
        // satisfying the wait below.
        AdWebViewCache.remove(txId)
        val ad = Ad(app, unitId).also { it.listener = listener; it.load() }
        TestSdk.await { AdWebViewCache.get(txId) != null }
        finishPage(txId)
        TestSdk.await { heard.isNotEmpty() }
        return ad
    }

    @Test
    fun loadsShowsOpensAndCloses() {
        val server = TestSdk.start()
        val ad = load("interstitial-unit", "adrop_i1:301")
        assertEquals(listOf("received"), heard)
        TestSdk.await { server.eventCount("AD_TRY") == 1 }

        ad.show(Robolectric.buildActivity(Activity::class.java).setup().get())
        val started = shadowOf(app).nextStartedActivity
        // show only starts an intent; building the interstitial activity from that captured intent
        // is what attaches the cached web view to a parent.
        val activity = Robolectric.buildActivity(AdropInterstitialAdActivity::class.java, started).setup().get()
        val webView = AdWebViewCache.get("adrop_i1:301") as MraidWebView
        assertTrue(webView.parent != null)
        TestSdk.await { heard.size == 3 }
        assertEquals(listOf("received", "present", "impression"), heard)

        val bridge = webView.controller as MraidBridge
        bridge.open("https://example.com/interstitial")
        TestSdk.await { server.eventCount("AD_CLICK") == 1 }
        // A second open does not add to the server's AD_CLICK count, and heard ends up with a
        // single click.
        bridge.open("https://example.com/interstitial")
        val tab = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, tab.action)
        assertEquals("https://example.com/interstitial", tab.dataString)
        assertEquals(1, server.eventCount("AD_CLICK"))
        TestSdk.await { server.eventCount("AD_IMPR") == 1 }

        // close ends with dismiss, finishes the activity and removes the web view from the cache.
        bridge.close()
        TestSdk.await { heard.last() == "dismiss" }
        assertEquals(listOf("received", "present", "impression", "click", "dismiss"), heard)
        assertTrue(activity.isFinishing)
        assertNull(AdWebViewCache.get("adrop_i1:301"))
    }

    @Test
    fun unknownUnitAndOtherFormatFailToReceive() {
        TestSdk.start()
        // Even with no ad, load finds a web view cached under the empty id, which is why that key
        // is awaited.
        load("no-such-unit", "")
        load("banner-unit", "adrop_b1:101")
        assertEquals(List(2) { "failed ${ErrorCode.ERROR_CODE_AD_NO_FILL}" }, heard)
    }

    @Test
    fun collectedContextDropsTheResultSilently() {
        TestSdk.start()
        // The reference is cleared at once, so the receiver sees a collected context: the web view
        // must leave the cache and no listener call may be made.
        val gone = WeakReference<Context>(app).apply { clear() }
        val ad = Ad(app, "interstitial-unit").also { it.listener = listener }
        val receiver = InterstitialResultReceiver(gone, "interstitial-unit", WeakReference(ad))
        loadWebData(AdData("adrop_i1:301", "<p>ad</p>", 2, null, null, null), app, receiver)
        finishPage("adrop_i1:301")
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertNull(AdWebViewCache.get("adrop_i1:301"))
        assertEquals(emptyList<String>(), heard)
    }

    @Test
    fun showWithoutLoadFailsToShow() {
        TestSdk.start()
        AdWebViewCache.remove("") // left by an earlier test's load with no ad
        // With nothing loaded, the started activity fails the show with ERROR_CODE_INTERNAL and
        // finishes.
        Ad(app, "interstitial-unit").also { it.listener = listener }.show(Robolectric.buildActivity(Activity::class.java).setup().get())
        val started = shadowOf(app).nextStartedActivity
        val activity = Robolectric.buildActivity(AdropInterstitialAdActivity::class.java, started).setup().get()
        TestSdk.await { heard.isNotEmpty() }
        assertEquals(listOf("show failed ${ErrorCode.ERROR_CODE_INTERNAL}"), heard)
        assertTrue(activity.isFinishing)
    }
}
