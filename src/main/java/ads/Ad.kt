package ads

import android.app.Activity
import android.content.Context
import interstitial.InterstitialResultReceiver
import interstitial.fetchWebData
import interstitial.trackAdTry
import sdk.AdropSdk
import types.AdFormat
import java.lang.ref.WeakReference

/**
 * An interstitial ad for one unit: [load] requests and renders it, [show] opens it full screen,
 * and [listener] hears the outcome. The context is held weakly.
 */
class Ad(context: Context, val unitId: String) {
    class Info(val format: AdFormat)

    var listener: AdListener? = null
    val info: Info? = Info(AdFormat.INTERSTITIAL)

    private val contextRef = WeakReference(context)
    internal var receiver: InterstitialResultReceiver? = null

    fun load() {
        val sdk = AdropSdk.getInstance()
        val receiver = InterstitialResultReceiver(contextRef, unitId, WeakReference(this))
        this.receiver = receiver
        receiver.isLoading = true
        sdk.scope().launch { trackAdTry(sdk, receiver) }
        sdk.scope().launch { fetchWebData(sdk, receiver) }
    }

    fun show(activity: Activity) {
        // Without a load, the screen opens with no data and reports the failed show.
        (receiver ?: InterstitialResultReceiver(contextRef, unitId, WeakReference(this))).showAd(activity)
    }
}
