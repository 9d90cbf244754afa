/*
 * Opens the popup ad activity with an intent carrying creatives, a transaction id, colours and a
 * ResultReceiver, then checks what it shows and which action codes it reports. open builds count
 * creatives that point at the test server's banner image, each with its own link; the receiver
 * asserts result code 1004 on every call and keeps each bundle. On the first result of a non-empty
 * popup it also snapshots the page counter and the content view's animation, since auto-scrolling
 * can change them before the test reads them.
 */
package io.adrop.ads.popupAd

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.ResultReceiver
import android.view.View
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.ImageView
import android.widget.TextView
import model.PopupPlacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import popup.PopupCreative
import sdk.AdropSdk
import io.adrop.ads.R
import testing.TestSdk

@RunWith(RobolectricTestRunner::class)
class PopupAdActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val results = mutableListOf<Bundle>()
    /**
     * Action codes of all results in arrival order.
     */
    private val actions get() = results.map { it.getInt("Adrop_popup_Ad_Action") }
    private var counterWhenShown = ""
    private var animationWhenShown: Animation? = null

    private fun open(count: Int, placement: PopupPlacement = PopupPlacement.POPUP_BOTTOM): AdropPopupAdActivity {
        val server = TestSdk.start()
        val creatives = ArrayList((1..count).map {
            PopupCreative("c$it", "popup-unit", placement, 320.0, 50.0,
                "${server.baseUrl}/images/banner.png", "https://example.com/popup$it")
        })
        // lateinit because the receiver refers to the controller, which can only be built from the
        // intent that already carries the receiver.
        lateinit var controller: ActivityController<AdropPopupAdActivity>
        val intent = Intent(app, AdropPopupAdActivity::class.java)
            .putExtra("popup_ad_result_receiver", object : ResultReceiver(null) {
                override fun onReceiveResult(resultCode: Int, resultData: Bundle) {
                    assertEquals(1004, resultCode)
                    results += resultData
                    if (count > 0 && results.size == 1) controller.get().run {
                        counterWhenShown = text(R.id.adrop_popup_ad_current) + " of " + text(R.id.adrop_popup_ad_total)
                        animationWhenShown = content.animation
                    }
                }
            })
            .putExtra("popup_ad_creatives", creatives)
            .putExtra("popup_ad_tx_id", "tx-7")
            .putExtra("popup_ad_close_color", Color.WHITE)
            .putExtra("popup_ad_hide_for_today_color", Color.GRAY)
            .putExtra("popup_ad_bg_color", Color.BLACK)
        controller = Robolectric.buildActivity(AdropPopupAdActivity::class.java, intent)
        return controller.setup().get()
    }

    private fun AdropPopupAdActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun bottomPopupShowsCounterSlidesUpAndAutoScrolls() {
        val activity = open(3)
        // Right after setup exactly one result has arrived, with action 4003.
        assertEquals(listOf(4003), actions)
        assertEquals(View.VISIBLE, activity.countView.visibility)
        assertEquals("1 of 3", counterWhenShown)
        assertTrue(animationWhenShown is TranslateAnimation)
        TestSdk.await { activity.shown }
        TestSdk.await { (activity.recyclerView.getChildAt(0) as ImageView).drawable != null }
        val page = activity.text(R.id.adrop_popup_ad_current)
        // The counter changing with no touch shows the pager scrolling by itself.
        TestSdk.await { activity.text(R.id.adrop_popup_ad_current) != page }
    }

    @Test
    fun clickOpensDestinationAndReportsTxId() {
        val activity = open(3)
        TestSdk.await { activity.recyclerView.childCount > 0 }
        activity.recyclerView.getChildAt(0).performClick()
        // Tapping the first page opens popup1's link and reports action 4001 together with the
        // intent's tx-7 id.
        assertEquals("https://example.com/popup1", shadowOf(app).nextStartedActivity.data.toString())
        assertEquals(4001, actions.last())
        assertEquals("tx-7", results.last().getString("popup_ad_tx_id"))
    }

    @Test
    fun hideForTodayStopsTheUnitAndBackDismisses() {
        val activity = open(3)
        TestSdk.await { activity.shown }
        (activity.snooze.getChildAt(0) as TextView).performClick()
        val config = AdropSdk.getInstance().config
        // The hide applies to popup-unit only; other units still show.
        assertFalse(config.shouldShowPopup("popup-unit"))
        assertTrue(config.shouldShowPopup("other-unit"))
        // Backdating the per-unit timestamp by 86 400 000 ms, one day, makes shouldShowPopup true
        // again.
        config.prefs.prefs.edit().putLong("adrop_popup_ad_never_show_again_today" + "popup-unit",
            System.currentTimeMillis() - 86_400_000L).commit()
        assertTrue(config.shouldShowPopup("popup-unit"))
        TestSdk.await { actions.last() == 4002 }
        assertTrue(activity.isFinishing)

        // Cleared so the second popup's snapshot, taken when results.size is 1, and its actions
        // start fresh.
        results.clear()
        val other = open(2)
        TestSdk.await { other.shown }
        // Back also reports 4002 and finishes the activity.
        other.onBackPressed()
        TestSdk.await { actions.last() == 4002 }
        assertTrue(other.isFinishing)
    }

    @Test
    fun centredSingleHasNoCounterAndNoCreativesFails() {
        val centred = open(1, PopupPlacement.POPUP_CENTER)
        // A single centred creative hides the counter.
        assertEquals(View.GONE, centred.countView.visibility)
        TestSdk.await { centred.shown }
        results.clear()
        // With no creatives the activity reports only 4004 and finishes.
        val empty = open(0)
        assertEquals(listOf(4004), actions)
        assertTrue(empty.isFinishing)
    }
}
