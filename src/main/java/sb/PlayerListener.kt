package sb

import androidx.media3.common.Player
import io.adrop.ads.rewardedAd.AdropRewardedAdActivity

/**
 * Marks the rewarded ad completed once its playback ended.
 */
class PlayerListener(private val activity: AdropRewardedAdActivity) : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        if (playbackState == Player.STATE_ENDED) activity.isCompleted = true
    }
}
