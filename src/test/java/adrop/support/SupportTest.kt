/*
 * Robolectric tests for the support helpers: hashing, image loading and saving, late-load
 * handling, Custom Tab launch, visibility callbacks and production log silencing. Tests needing
 * the network or SDK start TestSdk first, which gives a base URL and records the requested paths.
 */
package adrop.support

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import kotlinx.coroutines.runBlocking
import logging2.TagLogger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBitmapFactory
import org.robolectric.shadows.ShadowLog
import sdk.AdropSdk
import testing.TestSdk

@RunWith(RobolectricTestRunner::class)
class SupportTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun sha256IsHexOfTheDigest() {
        // Hashing "abc" checks the output against a fixed expected digest, covering both the
        // hashing and the lowercase hex formatting.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", Sha256Hex.sha256Hex("abc"))
    }

    @Test
    fun imageIsLoadedIntoItsViewAndSavedOnce() {
        val server = TestSdk.start()
        val url = server.baseUrl + "/images/icon.png"
        val view = ImageView(app).apply { layoutParams = FrameLayout.LayoutParams(64, 64) }
        ImageHelper.loadInto(view, url)
        TestSdk.await { (view.drawable as? BitmapDrawable)?.bitmap != null }
        // Clearing the recorded paths makes the counts below cover only the saver calls.
        server.paths.clear()
        var saved = 0
        runBlocking {
            ImageSaver(app, url) { saved++ }()
            ImageSaver(app, url) { saved++ }()
        }
        assertEquals(2, saved)
        // Each saver call requested the image once: two calls, two requests.
        assertEquals(2, server.paths.count { it == "/images/icon.png" })

        // An image that decodes to nothing leaves no file, so the next call downloads it again.
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        runBlocking {
            ImageSaver(app, server.baseUrl + "/images/empty.png") { saved++ }()
            ImageSaver(app, server.baseUrl + "/images/empty.png") { saved++ }()
        }
        // saved rises from 2 to 4, so the callback still ran for the image that decoded to
        // nothing.
        assertEquals(4, saved)
        assertEquals(4, server.paths.count { it == "/images/empty.png" })
    }

    @Test
    fun aLoadThatEndsLateKeepsTheViewsNewerImage() {
        val server = TestSdk.start()
        val view = ImageView(app).apply { layoutParams = FrameLayout.LayoutParams(64, 64) }
        ImageHelper.loadInto(view, server.baseUrl + "/images/icon.png")
        TestSdk.await { (view.drawable as? BitmapDrawable)?.bitmap != null }
        // Keeps the bitmap of the newer URL so the identity check below can compare against it.
        val shown = (view.drawable as BitmapDrawable).bitmap
        // The load the recycled view started for its earlier URL ends only now.
        runBlocking { ImageLoader(view, server.baseUrl + "/images/banner.png", false)() }
        // Idling the main looper runs whatever the late load posted before the check.
        shadowOf(Looper.getMainLooper()).idle()
        // assertSame demands the very same bitmap object, not an equal one.
        assertSame(shown, (view.drawable as BitmapDrawable).bitmap)
    }

    @Test
    fun customTabOpensTheUrl() {
        CustomTabLauncher.openUrl(app, "https://example.com/x")
        // Robolectric records started activities instead of launching them, so the intent can be
        // inspected.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://example.com/x", intent.dataString)
    }

    @Test
    fun visibilityIsReportedForShownAndHiddenViews() {
        TestSdk.start()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = View(activity)
        activity.setContentView(view, FrameLayout.LayoutParams(100, 100))
        // Lets the layout pass finish so the view has its 100 by 100 size before tracking starts.
        shadowOf(Looper.getMainLooper()).idle()
        val seen = mutableListOf<String>()
        AdropSdk.getInstance().getImpressionTracker().setVisibilityListener(view, object : VisibilityListener {
            override fun onVisible() { seen += "visible" }
            override fun onHidden() { seen += "hidden" }
        })
        TestSdk.await { "visible" in seen }
        // GONE hides the view, which the tracker must then report as hidden after having reported
        // visible.
        view.visibility = View.GONE
        TestSdk.await { seen.last() == "hidden" }
    }

    @Test
    fun loggerIsSilentInProduction() {
        TestSdk.start(production = true)
        // Clears earlier logs so only this test's messages are checked.
        ShadowLog.clear()
        TagLogger(SupportTest::class.java).log("hidden")
        TestSdk.start(production = false)
        TagLogger(SupportTest::class.java).log("shown")
        // Expects the logger's tag to be Adrop:: followed by the class's simple name.
        assertEquals(listOf("shown"), ShadowLog.getLogsForTag("Adrop::SupportTest").map { it.msg })
        // Checks every tag, in case the production message went out under another one.
        assertTrue(ShadowLog.getLogs().none { it.msg == "hidden" })
    }
}
