/*
 * Opens the rewarded ad activity as the app would after loading: before each test a rewarded web
 * view is cached under tx with its page load played, and a player view is registered under the
 * same id. open passes the result receiver, unit, transaction id and web data in the intent. Every
 * result must carry result code 1003, and the tests read the action codes in order to check start,
 * reward, open, mute, close, back handling, foreground time bookkeeping and a failed setup.
 */
package io.adrop.ads.rewardedAd

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.ResultReceiver
import android.webkit.WebView
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import interstitial.MraidBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sb.RewardedWebView
import testing.TestSdk
import unnamed.PlayerRegistry
import webview.AdWebViewCache

@RunWith(RobolectricTestRunner::class)
class RewardedAdActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val results = mutableListOf<Bundle>()
    private val receiver = object : ResultReceiver(null) {
        override fun onReceiveResult(resultCode: Int, resultData: Bundle) {
            assertEquals(1003, resultCode)
            results += resultData
        }
    }
    /**
     * Set afresh in loadAsTheAppWould before every test.
     */
    private lateinit var webView: RewardedWebView
    private lateinit var playerView: PlayerView

    private fun actions() = results.map { it.getInt("adrop_rewarded_action") }

    private fun open(txId: String = "tx") = Robolectric.buildActivity(
        AdropRewardedAdActivity::class.java,
        Intent(app, AdropRewardedAdActivity::class.java)
            .putExtra("rewarded_result_receiver", receiver)
            .putExtra("rewarded_unit_id", "unit")
            .putExtra("rewarded_tx_id", txId)
            .putExtra("rewarded_web_data", "<video><source src=\"https://sdk.example/v.mp4\"></video>")
    ).setup()

    @Before
    fun loadAsTheAppWould() {
        TestSdk.start()
        webView = RewardedWebView(app)
        AdWebViewCache.load("tx", webView, "<p>ad</p>") {}
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks()
        playerView = PlayerView(app).apply { player = ExoPlayer.Builder(app).build() }
        PlayerRegistry.players["tx"] = playerView
    }

    @Test
    fun openingSendsStartOnceAndShowsBothViews() {
        val screen = open()
        // Opening sends 3003 then 3000; after recreate the list is unchanged, so start is not sent
        // again, while the web view is attached again.
        assertEquals(listOf(3003, 3000), actions())
        assertNotNull(webView.parent)
        // Both views end up in the same parent.
        assertSame(webView.parent, playerView.parent)
        screen.recreate()
        assertEquals(listOf(3003, 3000), actions())
        assertNotNull(webView.parent)
    }

    @Test
    fun pageRequestsOpenRewardMuteAndClose() {
        val activity = open().get()
        val bridge = webView.controller as MraidBridge
        bridge.open("https://sdk.example/landing")
        webView.reward(2, 50)
        // drop(2) skips the opening actions: the open request gives 3001 with the landing URL, and
        // reward(2, 50) gives 3005 with earn type 2 and amount 50.
        assertEquals(listOf(3001, 3005), actions().drop(2))
        assertEquals("https://sdk.example/landing", results[2].getString("adrop_rewarded_open_url"))
        assertEquals(2, results[3].getInt("adrop_rewarded_earn_type"))
        assertEquals(50, results[3].getInt("adrop_rewarded_earn_amount"))

        val player = playerView.player!!
        // The volume is set first so unmuting can be shown to restore 0.8 rather than some
        // default.
        player.volume = 0.8f
        webView.mute(true)
        TestSdk.await { player.volume == 0f }
        webView.mute(false)
        TestSdk.await { player.volume == 0.8f }

        // close sends 3002, finishes, drops the web view from the cache and, after a delay, the
        // player from PlayerRegistry.
        bridge.close()
        assertEquals(3002, actions().last())
        assertTrue(activity.isFinishing)
        assertNull(AdWebViewCache.get("tx"))
        TestSdk.await { PlayerRegistry.get("tx") == null }
    }

    @Test
    fun backClosesOnlyAfterPlaybackEnded() {
        val activity = open().get()
        // Back is ignored while playback has not ended: no finish and no new action.
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        assertEquals(listOf(3003, 3000), actions())

        playerView.player!!.prepare() // an empty playlist plays straight to its end
        TestSdk.await { playerView.player!!.playbackState == Player.STATE_ENDED }
        // Once the player reaches STATE_ENDED, back closes with 3002.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
        assertEquals(3002, actions().last())
    }

    @Test
    fun pauseAndResumeCountOnlyForegroundTime() {
        val screen = open()
        val prefs = screen.get().getPreferences(Context.MODE_PRIVATE)
        // Setup stores a foreground time and pause stores a background time.
        assertTrue(prefs.getLong("rewarded_activity_foreground", 0) > 0)
        screen.pause()
        assertTrue(prefs.getLong("rewarded_activity_background", 0) > 0)

        // With foreground 1000 and background 5000 the gap is 4000 ms; after resume the foreground
        // time must be now minus 4000, leaving out the time in background, and the background key
        // is removed.
        prefs.edit().putLong("rewarded_activity_foreground", 1000).putLong("rewarded_activity_background", 5000).commit()
        val before = System.currentTimeMillis()
        screen.resume()
        val fore = prefs.getLong("rewarded_activity_foreground", 0)
        assertTrue(fore in before - 4000..System.currentTimeMillis() - 4000)
        assertFalse(prefs.contains("rewarded_activity_background"))
    }

    @Test
    fun failedSetUpSends3004() {
        // A plain WebView is cached under plain, with no player registered, so opening with that
        // id reports only 3004 and finishes.
        AdWebViewCache.load("plain", WebView(app), null) {}
        val activity = open("plain").get()
        assertEquals(listOf(3004), actions())
        assertTrue(activity.isFinishing)
    }
}
