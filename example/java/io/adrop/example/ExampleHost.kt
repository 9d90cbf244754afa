/*
 * Runs the example app end to end under Robolectric against a local stub ad server. It opens the
 * splash and waits for it to finish, then opens the screen the splash started and waits for its
 * ads. It then walks through the interstitial, popup and rewarded screens in that order. Nothing
 * moves by itself in the test, so every step pumps the main looper through runUntil, and WebView
 * page loads are reported finished by finishPageLoad. Screen results come back through results()
 * receivers and are printed. The server is stopped in finally even when a step throws.
 */
package io.adrop.example

import adserver.AdServer
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import interstitial.MraidBridge
import interstitial.MraidWebView
import io.adrop.ads.interstitial.AdropInterstitialAdActivity
import io.adrop.ads.popupAd.AdropPopupAdActivity
import io.adrop.ads.rewardedAd.AdropRewardedAdActivity
import io.adrop.ads.splash.AdropSplashAdActivity
import listeners.ViewState
import model.PopupPlacement
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import popup.PopupCreative
import sb.RewardedWebView
import unnamed.PlayerRegistry
import webview.AdWebViewCache
import java.io.File
import java.time.Duration

/**
 * The Android host for the example app: Robolectric starts the app, opens its screens as Android
 * would, plays what the platform does here (page loads, a page's JavaScript calls, a back press),
 * prints what the app's listeners and the screens report, and saves a PNG of each screen under
 * target/example.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExampleHost {
    /**
     * Read from Robolectric on every use, so it is always the current test application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Maps each unit id to an object with an "ad" entry, so the unit ids used below must be keys
     * in this file.
     */
    private val data = JSONObject(File("stubs/adserver/ads.json").readText()).getJSONObject("ads")

    @Test
    fun run() {
        // The stub server serves files from stubs/adserver on port 18767 and records the events it
        // receives.
        val server = AdServer(File("stubs/adserver"), 18767).start()
        try {
            val splash = Robolectric.buildActivity(AdropSplashAdActivity::class.java).create()
            // Set between create and start, so every event the splash raises once started reaches
            // this listener.
            splash.get().eventListener = object : ViewState {
                override fun onEvent(adType: types.AdType, errorCode: errors.ErrorCode?, isAdLoaded: Boolean?) {
                    println("[${splash.get().adUnitId}] splash event $adType")
                    // Taken at the impression, while the splash is still drawn, because it
                    // finishes soon after.
                    if (adType == types.AdType.AD_IMPR) snapshot(splash.get(), "splash")
                }
            }
            splash.start().resume().visible()
            // A finishing splash has already started the next screen, whose intent the next line
            // takes.
            runUntil { splash.get().isFinishing }

            // nextStartedActivity consumes the intent the splash started, and setup runs the
            // screen through create, start and resume.
            val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
            val interstitialId = adId(MainActivity.INTERSTITIAL_UNIT)
            // Each pass reports both pages finished, since they load nothing by themselves.
            // finishPageLoad returns quietly while a view is not cached yet, so repeating it is
            // harmless. The loop ends once a screen has been requested and the server has counted
            // at least three AD_IMPR events.
            runUntil {
                listOf(adId(MainActivity.NATIVE_UNIT), interstitialId).forEach(::finishPageLoad)
                shadowOf(app).peekNextStartedActivity() != null && server.eventCount("AD_IMPR") >= 3
            }
            snapshot(main, "main")

            val interstitial = Robolectric.buildActivity(AdropInterstitialAdActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
            // The condition is already true, so this runs exactly one 20 ms pass and work posted
            // during setup runs before the snapshot.
            runUntil { true }
            snapshot(interstitial, "interstitial")
            // The cast expects the cached view to be an MraidWebView whose controller is an
            // MraidBridge, and throws ClassCastException otherwise.
            val bridge = (AdWebViewCache.get(interstitialId) as MraidWebView).controller as MraidBridge
            // Plays the page's JavaScript calling open with the stub's landing URL and then close.
            bridge.open(data.getJSONObject(MainActivity.INTERSTITIAL_UNIT).getJSONObject("ad").getString("landingUrl"))
            bridge.close()
            runUntil { interstitial.isFinishing }

            val creatives = (1..3).map {
                PopupCreative("popup-$it", "popup-unit", PopupPlacement.POPUP_BOTTOM, 320.0, 50.0, "${server.baseUrl}/images/banner.png", "https://example.com/popup/$it")
            }
            val popup = Robolectric.buildActivity(AdropPopupAdActivity::class.java, Intent(app, AdropPopupAdActivity::class.java)
                .putExtra("popup_ad_result_receiver", results("popup-unit", "Adrop_popup_Ad_Action"))
                .putParcelableArrayListExtra("popup_ad_creatives", ArrayList(creatives))
                .putExtra("popup_ad_tx_id", "popup-tx")
                .putExtra("popup_ad_close_color", Color.WHITE)
                .putExtra("popup_ad_hide_for_today_color", Color.LTGRAY)
                .putExtra("popup_ad_bg_color", Color.DKGRAY)).setup().get()
            // The condition is never true, so this always runs the full 1000 ms, which gives the
            // popup images time to arrive from the server.
            runUntil(1000) { false }
            snapshot(popup, "popup")
            // Plays the user's back press, which dismisses the popup.
            popup.onBackPressed()
            runUntil { popup.isFinishing }

            // The rewarded screen needs a web view cached and a player registered under the same
            // tx id before it is built.
            val txId = "rewarded-tx"
            val webView = RewardedWebView(app)
            AdWebViewCache.load(txId, webView, "<p>Watch the video to earn a reward</p>") { }
            finishPageLoad(txId)
            PlayerRegistry.players[txId] = PlayerView(app).apply { player = ExoPlayer.Builder(app).build() }
            val rewarded = Robolectric.buildActivity(AdropRewardedAdActivity::class.java, Intent(app, AdropRewardedAdActivity::class.java)
                .putExtra("rewarded_result_receiver", results("rewarded-unit", "adrop_rewarded_action"))
                .putExtra("rewarded_unit_id", "rewarded-unit")
                .putExtra("rewarded_tx_id", txId)
                .putExtra("rewarded_web_data", "")).setup().get()
            runUntil { true }
            snapshot(rewarded, "rewarded")
            webView.reward(1, 10)
            (webView.controller as MraidBridge).close()
            runUntil { rewarded.isFinishing }

            // The part of extra after "@" becomes the bracketed tag. For example, "x@native-unit"
            // prints as [native-unit], and an extra without "@" is printed whole.
            server.events.forEach { println("[${it.optString("extra").substringAfter("@")}] ad server got ${it.getString("eventName")} ${it.optString("extra")}") }
        } finally {
            server.stop()
        }
    }

    private fun adId(unitId: String) = data.getJSONObject(unitId).getJSONObject("ad").getString("adId")

    /**
     * A WebView here loads nothing by itself: the page the SDK gave it is reported finished.
     */
    private fun finishPageLoad(txId: String) {
        // Returns with no effect when nothing is cached under this id yet.
        val view = AdWebViewCache.get(txId) ?: return
        shadowOf(view).webViewClient?.onPageFinished(view, null)
    }

    /**
     * Results are posted to the main looper, so they print during runUntil's idle passes.
     */
    private fun results(unitId: String, actionKey: String) = object : ResultReceiver(Handler(Looper.getMainLooper())) {
        override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
            // Lists every extra except the action, for example "a=1, b=2", and gives null when the
            // bundle is null. A missing action key reads as 0.
            val extras = resultData?.keySet()?.filter { it != actionKey }?.joinToString { "$it=${resultData.get(it)}" }
            println("[$unitId] screen result $resultCode action ${resultData?.getInt(actionKey)} $extras")
        }
    }

    /**
     * Each pass advances virtual time by 20 ms and also sleeps 20 ms of real time, so background
     * threads progress too. The condition is checked after the pass, so at least one pass always
     * runs. Reaching maxMillis of wall time ends the loop silently.
     */
    private fun runUntil(maxMillis: Long = 15000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + maxMillis
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        } while (!condition() && System.currentTimeMillis() < end)
    }

    private fun snapshot(activity: Activity, name: String) {
        val view = activity.window.decorView
        // The size is raised to at least 1 because createBitmap rejects zero width or height.
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // mkdirs creates target/example when it is missing.
        val file = File("target/example/$name.png").apply { parentFile.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved $file")
    }
}
