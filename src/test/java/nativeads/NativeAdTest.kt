/*
 * Drives NativeAd end to end against the TestSdk ad server inside a Robolectric activity. Every
 * test gets a fresh AdropNativeAdView holding icon, headline, logo and media views. It loads an ad
 * with loaded(), binds it with setNativeAd and then checks three things: listener callbacks
 * recorded as strings in events, URLs opened by taps, and event counts seen by the server. Errors
 * are recorded by their ErrorCode name, so tests can assert the exact order of successes and
 * failures.
 */
package nativeads

import android.app.Activity
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import errors.ErrorCode
import io.adrop.ads.nativeAd.AdropNativeAdView
import model.AdropMediaView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sdk.AdropSdk
import testing.TestSdk

@RunWith(RobolectricTestRunner::class)
class NativeAdTest {
    /**
     * Runs as a field initializer, so every test re-initializes the SDK and clears the server's
     * events, paths and usage limits before the views are built.
     */
    private val server = TestSdk.start()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val events = mutableListOf<String>()
    private val adListener = object : NativeAdListener {
        override fun onAdReceived(ad: NativeAd) { events += "received" }
        override fun onAdFailedToReceive(ad: NativeAd, errorCode: ErrorCode) { events += errorCode.name }
        override fun onAdClick(ad: NativeAd) { events += "click" }
    }
    private val icon = ImageView(activity)
    private val headline = TextView(activity)
    private val logo = ImageView(activity)
    private val media = AdropMediaView(activity)
    /**
     * Fixed sizes (icon 100x100, headline 300x100, logo 100x100, media 300x200) in a vertical
     * layout; setContentView attaches the view to the activity.
     */
    private val view = AdropNativeAdView(activity, null).apply {
        addView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(icon, 100, 100); addView(headline, 300, 100); addView(logo, 100, 100); addView(media, 300, 200)
        })
        activity.setContentView(this)
    }

    /**
     * Returns once any listener event has arrived, success or failure, so it also serves for a
     * unit that gets no fill.
     */
    private fun loaded(unitId: String = "native-unit") = NativeAd(activity, unitId).apply {
        setListener(adListener)
        shadowOf(mediaView).performSuccessfulPageLoadClientCallbacks()
        show()
        TestSdk.await { events.isNotEmpty() }
    }

    /**
     * Sends a down then an up at (5, 5), which lies inside each target view since none is smaller
     * than 100 pixels.
     */
    private fun tap(v: View) = listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, 5f, 5f, 0))
    }

    /**
     * nextStartedActivity gives null once the queue is empty, which ends the sequence; each call
     * drains the queue, so it returns only what was started since the previous call.
     */
    private fun opened() = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }
        .map { it.data.toString() }.toList()

    @Test
    fun appShowsNativeAd() {
        view.setIconView(icon)
        view.setHeadlineView(headline)
        view.setMediaView(media)
        val ad = loaded()
        view.setNativeAd(ad)
        assertEquals(listOf("received"), events)
        // Binding puts the ad's own media view as the first child of the app's AdropMediaView.
        assertSame(ad.mediaView, media.getChildAt(0))
        TestSdk.await { icon.drawable != null }
        tap(headline)
        // A headline with no tap handler opens the ad's destination, and the server gets one
        // impression and one click.
        assertEquals(setOf("https://example.com/native"), opened().toSet())
        TestSdk.await { server.eventCount("AD_IMPR") == 1 && server.eventCount("AD_CLICK") == 1 }
    }

    @Test
    fun tapsGoToListenerOrProfileAndClickAndImpressionAreTrackedOnce() {
        val tapped = mutableListOf<View>()
        // With a handler, the headline tap goes to the handler, which gets the tapped view; the
        // test still waits for the media view to be marked clicked.
        view.setHeadlineView(headline) { tapped += it }
        view.setProfileLogoView(logo)
        val ad = loaded()
        view.setNativeAd(ad)
        tap(headline)
        assertEquals(listOf<View>(headline), tapped)
        TestSdk.await { ad.mediaView.clicked && server.eventCount("AD_IMPR") == 1 }
        // Drains the intents started so far, so the check below sees only what the logo tap
        // opened.
        opened()
        tap(logo)
        assertTrue("https://example.com/profile" in opened())
        // About a second of 25 ms sleeps while the looper is pumped, leaving time for any repeated
        // click or impression to reach the listener or server before the counts are checked.
        repeat(40) { Thread.sleep(25); TestSdk.await { true } }
        assertEquals(listOf("received", "click"), events)
        assertEquals(1, server.eventCount("AD_CLICK"))
        assertEquals(1, server.eventCount("AD_IMPR"))
    }

    @Test
    fun secondLoadWhileLoadingOrAfterSuccessFails() {
        val ad = NativeAd(activity, "native-unit").apply { setListener(adListener) }
        ad.show()
        // The second show comes while the first load is still running and gets
        // ERROR_CODE_AD_LOADING.
        ad.show()
        TestSdk.await { events.isNotEmpty() }
        assertEquals(listOf("ERROR_CODE_AD_LOADING"), events)
        events.clear()
        // Calling show() on an ad that loaded successfully gives ERROR_CODE_AD_LOAD_DUPLICATED
        // after its earlier "received".
        loaded().show()
        TestSdk.await { events.size == 2 }
        assertEquals(listOf("received", "ERROR_CODE_AD_LOAD_DUPLICATED"), events)
    }

    @Test
    fun unknownUnitGetsNoFillAndDestroyedAdBindsNothing() {
        loaded("unknown-unit")
        assertEquals(listOf("ERROR_CODE_AD_NO_FILL"), events)
        view.setMediaView(media)
        // An ad destroyed before binding adds nothing to the media view and leaves the view out of
        // the impression tracker's viewStates.
        val ad = NativeAd(activity, "native-unit").apply { destroy() }
        view.setNativeAd(ad)
        assertEquals(0, media.childCount)
        assertEquals(false, AdropSdk.getInstance().getImpressionTracker().viewStates.containsKey(view))
    }
}
