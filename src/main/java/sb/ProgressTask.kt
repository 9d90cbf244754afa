package sb

import androidx.media3.common.Player
import io.adrop.ads.rewardedAd.AdropRewardedAdActivity
import sdk.AdropSdk
import webview.AdWebViewCache
import java.util.TimerTask

/**
 * Reports the playback position and duration, in milliseconds, to the screen's web page through
 * its onPlayerProgress function. The player is read on the main thread.
 */
class ProgressTask(private val player: Player, private val activity: AdropRewardedAdActivity) : TimerTask() {
    override fun run() {
        AdropSdk.getInstance().executor().execute {
            val js = "window.onPlayerProgress && window.onPlayerProgress(${player.currentPosition}, ${player.duration})"
            AdWebViewCache.get(activity.txId)?.evaluateJavascript(js, null)
        }
    }
}
