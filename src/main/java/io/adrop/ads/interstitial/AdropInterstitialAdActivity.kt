package io.adrop.ads.interstitial

import android.os.Build
import android.os.Bundle
import android.os.ResultReceiver
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import interstitial.CloseHandler
import interstitial.MraidWebView
import interstitial.UrlOpenHandler
import io.adrop.ads.R
import webview.AdWebViewCache

/**
 * Full-screen Activity for an interstitial ad.
 *
 * - [onCreate] → [initialize] → the loaded web view by tx id, shown full screen
 * - opened, impression, URL open and close → [ResultReceiver] with result code 1002
 */
class AdropInterstitialAdActivity : AppCompatActivity() {

    private var container: ViewGroup? = null
    private var resultReceiver: ResultReceiver? = null
    private var txId: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            initialize(savedInstanceState)
        } catch (e: Exception) {
            // If the ad cannot be shown, action 2004 is reported and the activity closes.
            sendAction(2004); finish()
        }
    }

    fun initialize(savedInstanceState: Bundle?) {
        supportActionBar?.hide()
        setContentView(R.layout.adrop_interstitial_ad_activity)
        container = findViewById(R.id.adrop_interstitial_container)

        // Receiver
        resultReceiver = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra("interstitial_result_receiver", ResultReceiver::class.java)
        } else {
            intent.getParcelableExtra("interstitial_result_receiver")
        }
        txId = intent.getStringExtra("interstitial_tx_id").orEmpty()

        val webView = AdWebViewCache.get(txId) as MraidWebView?
            ?: throw IllegalStateException("no loaded web view for $txId")
        container?.addView(webView)
        webView.onCloseRequestedListener = CloseHandler(this)
        webView.onClickRequestedListener = UrlOpenHandler(this)

        // A recreation from saved state skips these, so 2003 and 2000 are not sent twice.
        if (savedInstanceState == null) {
            sendAction(2003)
            sendAction(2000)
        }
    }

    private fun sendAction(action: Int, url: String? = null) {
        val b = Bundle()
        b.putInt("Adrop_Interstitial_Action", action)
        url?.let { b.putString("Adrop_Interstitial_Open_Url", it) }
        resultReceiver?.send(1002, b)
    }

    fun openUrl(url: String) {
        sendAction(2001, url)
    }

    /**
     * The page's close arrives on the JavaScript bridge's thread, so the web view is released on
     * the main thread.
     */
    fun closeAd() = runOnUiThread {
        sendAction(2002) // CLOSE
        finish()
        (AdWebViewCache.get(txId) as MraidWebView?)?.release()
        AdWebViewCache.remove(txId)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        closeAd()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dropping the receiver stops any result from being sent after destroy.
        resultReceiver = null

        container?.removeAllViews()
    }
}
