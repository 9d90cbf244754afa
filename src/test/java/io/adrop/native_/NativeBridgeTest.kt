/*
 * Exercises AdropNativeAdCache for one request id and AdropNativeAdContainer's layout. The cache
 * test needs TestSdk.start first, and it idles the main looper after loadAd and after releaseAd
 * before reading the cache, because each step's result is looked up only after queued main-thread
 * work has run.
 */
package io.adrop.native_

import android.os.Looper
import android.view.View
import errors.ErrorCode
import nativeads.NativeAd
import nativeads.NativeAdListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.TestSdk

@RunWith(RobolectricTestRunner::class)
class NativeBridgeTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun cacheLoadsGetsShowsFindsAndReleasesByRequestId() {
        TestSdk.start()
        val received = mutableListOf<NativeAd>()
        AdropNativeAdCache.loadAd(app, "native-unit", "r1", object : NativeAdListener {
            override fun onAdReceived(ad: NativeAd) { received += ad }
            override fun onAdFailedToReceive(ad: NativeAd, errorCode: ErrorCode) {}
            override fun onAdClick(ad: NativeAd) {}
        })
        // Runs the work queued by loadAd; if the ad is still not cached afterwards, the !! on the
        // next line fails the test.
        shadowOf(Looper.getMainLooper()).idle()
        val ad = AdropNativeAdCache.getAd("r1")!!
        assertEquals("r1", AdropNativeAdCache.findRequestId(ad))
        // Fires the page-load callbacks on the media view's WebView shadow before showAd, as
        // loaded() in NativeAdTest does before show().
        shadowOf(ad.mediaView).performSuccessfulPageLoadClientCallbacks()
        AdropNativeAdCache.showAd("r1")
        // The listener given to loadAd must get the very instance that getAd returned, and only
        // once.
        TestSdk.await { received == listOf(ad) }
        assertEquals("https://example.com/native", ad.destinationUrl)
        AdropNativeAdCache.releaseAd("r1")
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(AdropNativeAdCache.getAd("r1"))
        // After release, the reverse lookup gives an empty string rather than null.
        assertEquals("", AdropNativeAdCache.findRequestId(ad))
        assertTrue(ad.isDestroyed)
    }

    @Test
    fun containerInflatesAndSizesItsNativeAdView() {
        val container = AdropNativeAdContainer(app)
        container.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY))
        // The layout places the container at (10, 20), but the child's position is relative to it,
        // so it is (0, 0), sized 300 by 200 from the measure specs.
        container.layout(10, 20, 310, 220)
        assertEquals(container, container.nativeAdView.parent)
        assertEquals(listOf(0, 0, 300, 200), container.nativeAdView.run { listOf(left, top, width, height) })
    }
}
