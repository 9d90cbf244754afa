/*
 * Shows a rewarded ad that was prepared earlier and stored under a transaction id: the web view is
 * taken from AdWebViewCache and the video player view from PlayerRegistry. Both views go into one
 * container. Every event is reported through a ResultReceiver taken from the launching intent,
 * always with code 1003 and an action number in the bundle. The lifecycle callbacks claim and
 * release audio focus and start and stop a one-second progress timer. They also keep foreground
 * and background timestamps in the activity's private preferences, so that time spent in the
 * background is left out.
 */
package io.adrop.ads.rewardedAd

import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.ResultReceiver
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.edit
import io.adrop.ads.R
import sdk.AdropSdk
import sb.PlayerListener
import sb.ProgressTask
import sb.RewardedWebView
import unnamed.PlayerRegistry
import webview.AdWebViewCache
import java.util.Timer

/**
 * 보상형 광고 전용 Activity.
 *
 * ## 라이프사이클
 * - [onCreate] → [initialize] → WebView/Player 설정
 * - [onResume] → 오디오 포커스 요청, 플레이어 재생 및 진행 타이머 시작
 * - [onPause] → 오디오 포커스 해제, 플레이어 일시정지
 * - [onDestroy] → 리소스 정리
 * - 보상 획득, 광고 닫기 → [ResultReceiver]로 결과 전달
 */
class AdropRewardedAdActivity : AppCompatActivity() {

    companion object {
        const val defaultCode: Int = 0
    }

    private var container: ViewGroup? = null
    private var resultReceiver: ResultReceiver? = null
    internal var txId: String = ""
    internal var isCompleted: Boolean = false
    /**
     * The player volume saved before silencing, so that unmuting can restore it. 0 means no volume
     * has been saved yet.
     */
    private var savedVolume: Float = 0f
    private var audioManager: AudioManager? = null
    private var audioFocusRequest: AudioFocusRequest? = null
    private var audioFocusListener: AudioManager.OnAudioFocusChangeListener? = null
    /**
     * Null whenever no timer is running. The null checks elsewhere rely on this, so that only one
     * timer ever runs.
     */
    private var progressTimer: Timer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            initialize(savedInstanceState)
        } catch (e: Exception) {
            // resultReceiver is still null if initialization failed before it was read, and then
            // nothing is sent. The activity finishes either way.
            val bundle = Bundle(); bundle.putInt("adrop_rewarded_action", 3004); resultReceiver?.send(1003, bundle); finish()
        }
    }

    // ------------------------------------------------------------------------
    // Initialization
    // ------------------------------------------------------------------------

    fun initialize(savedInstanceState: Bundle?) {

        // Orientation
        requestedOrientation = when (resources.configuration.orientation) {
            // Locks the activity to the orientation it was launched in. Landscape still lets the
            // user flip between the two landscape sides; any other orientation forces portrait.
            Configuration.ORIENTATION_LANDSCAPE -> ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE
            else -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        setContentView(R.layout.adrop_rewarded_ad_activity)
        container = findViewById(R.id.adrop_rewarded_container)

        // Receiver
        resultReceiver = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // API 33 and later use the typed overload; older versions fall back to the untyped
            // lookup.
            intent.getParcelableExtra("rewarded_result_receiver", ResultReceiver::class.java)
        } else {
            intent.getParcelableExtra("rewarded_result_receiver")
        }

        // Data
        val extras = intent.extras
        if (extras != null) {
            // txId is the key for every AdWebViewCache and PlayerRegistry lookup, so it must be
            // set before setupPlayer runs.
            txId = extras.getString("rewarded_tx_id").orEmpty()
        }

        //setup player view
        setupPlayer()

        //setup rewarded web view
        val rewardedWebView = AdWebViewCache.get(txId) as RewardedWebView?
        if (rewardedWebView != null) {
            // Added after setupPlayer has added the player view, so the web view comes later in
            // the container's child order.
            container?.addView(rewardedWebView)
            rewardedWebView.setOnClickRequestedListener { url -> sendOpenUrl(url) }
            rewardedWebView.setOnCloseRequestedListener { closeAd() }
            rewardedWebView.setOnRewardRequestedListener { type, amount -> sendReward(type, amount) }
            rewardedWebView.setOnMuteRequestedListener { isMuted -> updateMute(isMuted) }
        }

        // Runs only on a fresh start, not when the activity is recreated. It sends actions 3003
        // and then 3000 in that order. It also clears the stored timestamps, so the first onResume
        // reads both as 0 and sets the foreground time to now.
        if (savedInstanceState == null) {
            run {
                val b = Bundle(); b.putInt("adrop_rewarded_action", 3003)
                resultReceiver?.send(1003, b)
            }
            run {
                val b = Bundle(); b.putInt("adrop_rewarded_action", 3000)
                resultReceiver?.send(1003, b)
            }
            // reset timer
            getPreferences(MODE_PRIVATE).edit(commit = true) {
                remove("rewarded_activity_foreground")
                remove("rewarded_activity_background")
            }
        }
    }

    // ------------------------------------------------------------------------
    // Player
    // ------------------------------------------------------------------------

    fun setupPlayer() {
        // Fetched before the early return, so the audio focus methods have a manager even when no
        // player is registered.
        audioManager = getSystemService(AUDIO_SERVICE) as AudioManager

        // With no player, no player listener, focus listener or timer is set up. requestAudioFocus
        // then builds no request on API 26 and later.
        val playerView = PlayerRegistry.get(txId) ?: return
        container?.addView(playerView)

        // Set up player event listener
        playerView.player?.addListener(PlayerListener(this))

        // On focus loss, keep the current volume and silence the player
        audioFocusListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                // The volume is kept before it is zeroed so that unmuting in updateMute can
                // restore it; a muted player keeps the volume saved at mute.
                if ((playerView.player?.volume ?: 0f) > 0f) savedVolume = playerView.player?.volume ?: 0f
                // Only a permanent loss silences the player; transient focus losses are ignored
                // here.
                playerView.player?.volume = 0f
            }
        }

        val player = PlayerRegistry.get(txId)?.player
        // When isCompleted is true, playback resumes at its current position without asking for
        // focus or starting a timer.
        if (isCompleted) {
            player?.let { p ->
                p.seekTo(p.currentPosition)
                p.play()
            }
        } else {
            requestAudioFocus()
            PlayerRegistry.get(txId)?.player?.play()

            if (player == null) {
                progressTimer?.cancel()
                progressTimer = null
            } else if (progressTimer == null) {
                progressTimer = Timer().also {
                    // The task runs immediately and then every 1000 ms until onPause cancels it.
                    it.schedule(ProgressTask(player, this), 0, 1000)
                }
            }
        }
    }

    // ------------------------------------------------------------------------
    // Audio Focus
    // ------------------------------------------------------------------------

    fun requestAudioFocus() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val attributes =
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
            // Stays null when no focus listener was set, and then no focus is requested.
            audioFocusRequest =
                audioFocusListener?.let {
                    AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                        .setAudioAttributes(attributes)
                        .setOnAudioFocusChangeListener(it)
                        .build()
                }
            audioFocusRequest?.let { audioManager?.requestAudioFocus(it) }
        } else {
            // Before API 26 a null listener is passed, so focus changes never reach
            // audioFocusListener on those versions.
            audioManager?.requestAudioFocus(
                null,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
            )
        }
    }

    fun abandonAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Abandons focus only if a request was actually built.
            audioFocusRequest?.let { audioManager?.abandonAudioFocusRequest(it) }
        } else {
            audioManager?.abandonAudioFocus(null)
        }
    }

    // ------------------------------------------------------------------------
    // Player Controls
    // ------------------------------------------------------------------------

    fun updateMute(isMuted: Boolean) {
        // Runs on the SDK executor, not on the thread that called this method.
        AdropSdk.getInstance().executor().execute {
            val playerView = PlayerRegistry.get(txId) ?: return@execute
            if (isMuted) {
                // A volume saved earlier, for example by a focus loss, is kept. For example, at
                // volume 0.6 muting saves 0.6 and sets 0, and unmuting restores 0.6.
                if (savedVolume == 0f) {
                    savedVolume = playerView.player?.volume ?: 0f
                }
                playerView.player?.volume = 0f
                abandonAudioFocus()
            } else {
                playerView.player?.volume = savedVolume
                requestAudioFocus()
            }
        }
    }

    // ------------------------------------------------------------------------
    // Result Delivery
    // ------------------------------------------------------------------------

    private fun sendReward(type: Int, amount: Int) {
        // Action 3005 carries the reward type and amount given by the web view.
        val b = Bundle()
        b.putInt("adrop_rewarded_action", 3005)
        b.putInt("adrop_rewarded_earn_type", type)
        b.putInt("adrop_rewarded_earn_amount", amount)
        resultReceiver?.send(1003, b)
    }

    private fun sendOpenUrl(url: String?) {
        val b = Bundle()
        b.putInt("adrop_rewarded_action", 3001)
        // url may be null, and it is passed on as it is.
        b.putString("adrop_rewarded_open_url", url)
        resultReceiver?.send(1003, b)
    }

    fun closeAd() {
        val b = Bundle()
        b.putInt("adrop_rewarded_action", 3002) // CLOSE
        resultReceiver?.send(1003, b)
        // finish() does not destroy the activity at once, so onPause and onDestroy still run after
        // the cached views and player are released.
        finish()
        AdWebViewCache.remove(txId)
        PlayerRegistry.releaseAsync(txId)
    }

    // ------------------------------------------------------------------------
    // Lifecycle Overrides
    // ------------------------------------------------------------------------

    override fun onPause() {
        // The timer is set to null as well as cancelled, so that the next onResume creates a fresh
        // one.
        abandonAudioFocus()
        progressTimer?.cancel()
        progressTimer = null
        PlayerRegistry.get(txId)?.player?.pause()
        super.onPause()

        // Written with commit, so the timestamp is stored synchronously before the activity leaves
        // the foreground.
        getPreferences(Context.MODE_PRIVATE).edit(commit = true) {
            putLong("rewarded_activity_background", System.currentTimeMillis())
        }
    }

    override fun onResume() {
        super.onResume()

        val curr = System.currentTimeMillis()
        val fore = getPreferences(Context.MODE_PRIVATE).getLong("rewarded_activity_foreground", 0)
        val back = getPreferences(Context.MODE_PRIVATE).getLong("rewarded_activity_background", 0)

        getPreferences(Context.MODE_PRIVATE).edit(commit = true) {
            // Moves the foreground start forward by the earlier visible span, so that curr minus
            // foreground equals visible time only. For example, fore=1000, back=5000 and curr=9000
            // store 5000, which keeps the 4000 ms already seen.
            putLong("rewarded_activity_foreground", curr - (back - fore))
            // Removing the background time means a later resume without a matching pause subtracts
            // nothing.
            remove("rewarded_activity_background")
        }
        val playerView = PlayerRegistry.get(txId)

        val player = playerView?.player;
        if (isCompleted) {
            player?.let {
                it.seekTo(it.currentPosition)
                it.play()
            }
        } else {
            requestAudioFocus()

            PlayerRegistry.get(txId)?.player?.play()

            if(player == null) {
                progressTimer?.cancel()
                progressTimer = null
            } else if(progressTimer == null) {
                progressTimer = Timer().also {
                    it.schedule(ProgressTask(player, this), 0, 1000)
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cleared so that nothing is reported through this activity once it is destroyed.
        resultReceiver = null

        // Detaches the cached web view and player view from this activity's container.
        container?.removeAllViews()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        val webView = AdWebViewCache.get(txId)
        val playerView = PlayerRegistry.get(txId)

        // Back closes the ad only when isCompleted is true or either cached view is missing.
        // Otherwise the press is ignored, since super is never called. The close path then matches
        // closeAd.
        if (isCompleted || webView == null || playerView == null) {
            val b = Bundle()
            b.putInt("adrop_rewarded_action", 3002) // CLOSE
            resultReceiver?.send(1003, b)
            finish()
            AdWebViewCache.remove(txId)
            PlayerRegistry.releaseAsync(txId)
        }
    }
}
