/*
 * Shows a full-screen popup of one or more ad creatives in a horizontally swiping, snapping
 * carousel. The carousel is either docked at the bottom with a slide-up entrance or centered with
 * a fade-and-rise entrance. Everything it needs arrives in the launching intent: a ResultReceiver,
 * the creative list, a transaction id and colours for the snooze controls. setUpViews builds the
 * screen once from onCreate, onResume and onPause start and stop the timers that drive scrolling,
 * and dismiss plays an exit animation whose end-action object runs afterwards. Progress goes back
 * through the receiver, always with result code 1004 and an integer under "Adrop_popup_Ad_Action".
 */
package io.adrop.ads.popupAd

import adrop.support.RoundedBottomOutlineProvider
import adrop.support.RoundedTopOutlineProvider
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.os.ResultReceiver
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.view.animation.PathInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.SnapHelper
import java.lang.ref.WeakReference
import java.util.Timer
import kotlin.math.min
import popup.ActivityHolder
import popup.BottomDismissAction
import popup.FadeDismissAction
import popup.AutoScrollTask
import popup.ContentAnimationListener
import popup.CreativeAdapter
import popup.CreativeClickListener
import popup.PageChangeListener
import popup.PopupCreative
import popup.ScrollListener
import popup.ScrollTask
import popup.SnoozeCloseListener
import popup.SnoozeHideListener
import popup.SnoozeView
import model.PopupPlacement
import tracking.AdTracker
import io.adrop.ads.R

internal class AdropPopupAdActivity : AppCompatActivity() {
    companion object {
        /**
         * Starting position passed to scheduleAutoScroll when the centered layout is built.
         */
        const val initialOffset = 0
    }

    lateinit var recyclerView: RecyclerView
    lateinit var content: LinearLayout
    lateinit var countView: ViewGroup
    lateinit var snooze: SnoozeView
    /**
     * Null when the intent carries no receiver; every send below is null-safe, so results are then
     * silently dropped.
     */
    var resultReceiver: ResultReceiver? = null
    /**
     * Repeating timer that exists only between onResume and onPause, and only when there is more
     * than one creative.
     */
    var autoScrollTimer: Timer? = null
    /**
     * One-shot timer for a single delayed ScrollTask; scheduleAutoScroll replaces it each time.
     */
    var scrollTimer: Timer? = null
    var txId: String?=null
    var creatives: ArrayList<PopupCreative> = ArrayList()
    /**
     * Taken from the first creative only; it picks the layout, the default height, the outline
     * shape and the exit animation.
     */
    var bottomPosition = true
    /**
     * Gates dismiss: until this is true, back presses and root taps do nothing.
     */
    var shown = false
    /**
     * Makes dismiss one-shot, so a second back press or tap cannot start a second exit animation.
     */
    var dismissed = false
    var creativeWidth: Double = 0.0
    var creativeHeight = 0.0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Any exception during set-up reports action 4004, the same code used for an empty
        // creative list.
        try {
            setUpViews()
        } catch (e: Exception) {
            val resultData = Bundle()
            resultData.putInt("Adrop_popup_Ad_Action", 4004)
            resultReceiver?.send(1004, resultData)
            super.finish()
            dismiss()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the holder only while it references this instance, so no stale reference outlives
        // it and a popup shown after it is left open.
        if (ActivityHolder.activityRef?.get() === this) {
            ActivityHolder.activityRef?.get()?.finish()
            ActivityHolder.activityRef = null
        }
    }

    override fun onPause() {
        // Both timers run their tasks on their own threads, so they are cancelled before the
        // activity stops being visible.
        autoScrollTimer?.cancel()
        autoScrollTimer = null
        scrollTimer?.cancel()
        scrollTimer = null
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Recreated on every resume: first tick after 3000 ms, then every 3000 ms. A single
        // creative gets no auto-scroll.
        if (creatives.size > 1) {
            autoScrollTimer?.cancel()
            autoScrollTimer = null
            autoScrollTimer = Timer().apply {
                schedule(
                    AutoScrollTask(this@AdropPopupAdActivity),
                    3000,
                    3000
                )
            }
        }
        // Before set-up finishes, getCurrentPosition returns -1, so this call does nothing.
        scheduleAutoScroll(getCurrentPosition())
    }

    /**
     * Reading the uninitialized lateinit recyclerView throws, and so does a missing or different
     * layout manager; both become -1, which scheduleAutoScroll ignores.
     */
    fun getCurrentPosition() = try {
        (recyclerView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
    } catch (e: Exception) {
        -1
    }

    /**
     * Routes back presses into the animated exit instead of an immediate finish.
     */
    override fun onBackPressed() {
        dismiss()
    }

    fun setUpViews() {
        setContentView(R.layout.adrop_popup_ad)
        try {
            resources.configuration.orientation
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } catch (_: Exception){}

        content = findViewById(R.id.adrop_popup_ad_content_wrapper)
        countView = findViewById(R.id.adrop_popup_ad_count)
        snooze = SnoozeView(
            context = this,
            snoozeCloseListener = SnoozeCloseListener(this),
            snoozeHideListener = SnoozeHideListener(this)
        )

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            resultReceiver = intent.getParcelableExtra(
                "popup_ad_result_receiver",
                ResultReceiver::class.java
            )
        } else {
            @Suppress("DEPRECATION")
            resultReceiver =
                intent.getParcelableExtra<ResultReceiver?>("popup_ad_result_receiver")
        }

        // A missing extra becomes an empty list, which the check below turns into a 4004 report
        // and an early return.
        creatives = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableArrayListExtra(
                "popup_ad_creatives",
                PopupCreative::class.java
            )
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableArrayListExtra<PopupCreative>("popup_ad_creatives")
        } ?: ArrayList()
        txId = intent.getStringExtra("popup_ad_tx_id")
        // Each colour defaults to 0 when the extra is absent.
        snooze.setCloseTextColor(intent.getIntExtra("popup_ad_close_color", 0))
        snooze.setHideForTodayTextColor(
            intent.getIntExtra(
                "popup_ad_hide_for_today_color",
                0
            )
        )
        snooze.setSnoozeBg(intent.getIntExtra("popup_ad_bg_color", 0))

        // Returning here also keeps creatives.size non-zero for the modulo used to compute the
        // starting position.
        if (creatives.isEmpty()) {
            val resultData = Bundle()
            resultData.putInt("Adrop_popup_Ad_Action", 4004)
            resultReceiver?.send(1004, resultData)
            super.finish()
            dismiss()
            return
        }

        val creative = creatives.first()

        bottomPosition = creative.position == PopupPlacement.POPUP_BOTTOM

        // Missing or non-positive sizes fall back to 360 wide, and 240 (bottom) or 360 (centered)
        // high, so the aspect-ratio divisions below never divide by zero.
        creativeWidth = if (creative.width > 0.0) {
            creative.width
        } else {
            360.0
        }

        creativeHeight =
            if (creative.height > 0.0) {
                creative.height
            } else if (bottomPosition) {
                240.0
            } else {
                360.0
            }

        val adapter = CreativeAdapter(
            creatives,
            CreativeClickListener(this)
        )
        recyclerView = findViewById(R.id.adrop_popup_ads)
        recyclerView.layoutManager = LinearLayoutManager(
            this,
            LinearLayoutManager.HORIZONTAL, false
        )
        recyclerView.adapter = adapter
        recyclerView.setHasFixedSize(true)
        // Start in the middle of a large virtual range, aligned to the first creative
        val startPosition = Int.MAX_VALUE / 2 - (Int.MAX_VALUE / 2 % creatives.size)
        recyclerView.scrollToPosition(startPosition)

        val pageListener = PageChangeListener(this, creatives)
        recyclerView.addOnScrollListener(pageListener)

        val scrollChangeListener = ScrollListener(this, creatives)
        recyclerView.addOnScrollListener(scrollChangeListener)

        val snapHelper: SnapHelper = PagerSnapHelper()
        snapHelper.attachToRecyclerView(recyclerView)

        if (bottomPosition) {
            val animation = AnimationUtils.loadAnimation(this, R.anim.adrop_popup_ad_slide_up)
            animation.interpolator = PathInterpolator(
                0.6f, 0f,
                0.35f, 1f
            )
            animation.setAnimationListener(ContentAnimationListener(this))
            val lp =
                RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            content.layoutParams = lp
            // A cubic curve from (0.6, 0) to (0.35, 1) shapes the slide-up, and
            // ContentAnimationListener receives its callbacks.
            content.startAnimation(animation)

            val view: LinearLayout = findViewById(R.id.adrop_popup_ad_content)
            view.background = ContextCompat.getDrawable(this, R.drawable.adrop_popup_ad_bg_bottom)
            val radius = 16 * resources.displayMetrics.density
            // The rounded outline clip is only installed below API 31.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                view.outlineProvider = RoundedBottomOutlineProvider(radius)
                view.clipToOutline = true
            }
            // Banner height follows the creative's aspect ratio across the full screen width,
            // capped at 720 dp. With a 1080 px width and 360x240: 1080*240/360 = 720 px, below the
            // cap of 2160 px at density 3.
            val bannerWidth = resources.displayMetrics.widthPixels
            (recyclerView.parent as View).layoutParams.height =
                min(
                    (bannerWidth * creativeHeight / creativeWidth).toInt(),
                    (720 * resources.displayMetrics.density).toInt()
                )

            findViewById<FrameLayout>(R.id.adrop_popup_ad_snooze).addView(snooze)
        } else {
            setUpCenteredLayout()
        }
        // The page counter is hidden for a single creative and starts at "1" of the total.
        if (creatives.size <= 1) {
            countView.visibility = View.GONE
        } else {
            countView.visibility = View.VISIBLE
        }
        findViewById<TextView>(R.id.adrop_popup_ad_total).text =
            creatives.size.toString()
        findViewById<TextView>(R.id.adrop_popup_ad_current).text = (0 + 1).toString()

        val resultData = Bundle()
        // Action 4003 is sent only after set-up has fully succeeded.
        resultData.putInt("Adrop_popup_Ad_Action", 4003)
        resultReceiver?.send(1004, resultData)

        val root = findViewById<RelativeLayout>(R.id.adrop_popup_ad_root)
        root.setOnClickListener {
            dismiss()
        }

        // Consume clicks on the content so they don't reach the root's dismiss listener
        content.setOnClickListener {
        }

        // Stored weakly, so the holder does not keep a destroyed activity alive.
        ActivityHolder.activityRef = WeakReference(this)
    }

    fun setUpCenteredLayout() {
        // Root gets 16 dp horizontal padding, and the content is at most 520 dp wide, or the
        // screen width less both margins. At density 2 on 1080 px: min(1040, 1016) = 1016 px.
        val contentMargin = (16 * resources.displayMetrics.density).toInt()
        findViewById<RelativeLayout>(R.id.adrop_popup_ad_root).setPadding(
            contentMargin,
            0,
            contentMargin,
            0
        )

        val contentWidth =
            min(
                (520 * resources.displayMetrics.density).toInt(),
                (resources.displayMetrics.widthPixels) - (contentMargin * 2)
            )

        val offset = 40 * resources.displayMetrics.density

        val lp =
            RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        lp.addRule(RelativeLayout.CENTER_IN_PARENT)
        lp.width = contentWidth
        content.layoutParams = lp

        // Content starts 40 dp low and transparent, then rises by the same amount to zero offset
        // over 300 ms. Only when that ends does shown become true, so dismiss works from then on.
        content.alpha = 0f
        content.translationY = offset

        content
            .animate()
            .translationYBy(-offset)
            .alpha(1f)
            .setDuration(300L)
            .setInterpolator(
                PathInterpolator(
                    0.76f, 0f,
                    0.24f, 1f
                )
            )
            .withEndAction {
                shown = true
            }.start()

        val view: LinearLayout = findViewById(R.id.adrop_popup_ad_content)
        view.background = ContextCompat.getDrawable(this, R.drawable.adrop_popup_ad_bg_top)
        val radius = 16 * resources.displayMetrics.density
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            view.outlineProvider = RoundedTopOutlineProvider(radius)
            view.clipToOutline = true
        }
        // Height keeps the creative's ratio at the content width. With the 360x360 default and a
        // 1016 px width, the height is 1016 px.
        val bannerHeight = (contentWidth * creativeHeight / creativeWidth).toInt()
        (recyclerView.parent as View).layoutParams.height = bannerHeight

        scheduleAutoScroll(initialOffset)

        findViewById<FrameLayout>(R.id.adrop_popup_ad_snooze).addView(snooze)
    }

    /**
     * Moves the content down by its own height over 650 ms, taking it off the bottom edge, then
     * runs the supplied action.
     */
    fun slideOut(after: BottomDismissAction) {
        content
            .animate()
            .translationYBy(content.height.toFloat())
            .setDuration(650)
            .withEndAction {
                after()
            }.setInterpolator(
                PathInterpolator(
                    0.76f, 0f,
                    0.24f, 1f
                )
            ).start()
    }

    /**
     * Fades the content to transparent over 300 ms, then runs the supplied action. It uses the
     * same easing curve as the centered entrance.
     */
    fun fadeOut(after: FadeDismissAction) {
        content
            .animate()
            .setDuration(300)
            .alpha(0f)
            .withEndAction {
                after()
            }.setInterpolator(
                PathInterpolator(
                    0.76f, 0f,
                    0.24f, 1f
                )
            ).start()
    }

    /**
     * Every finish also requests the exit animation; dismiss ignores this if it already ran or the
     * popup never became shown.
     */
    override fun finish() {
        super.finish()
        dismiss()
    }

    /**
     * Action 4001 is the only report that carries the transaction id.
     */
    fun reportTx(txId: String){
        val resultData = Bundle()
        resultData.putInt("Adrop_popup_Ad_Action", 4001)
        resultData.putString("popup_ad_tx_id", txId)
        resultReceiver?.send(1004, resultData)
    }

    /**
     * Reports action 4002, finishes, releases the tracker entry for every creative id, and uses
     * the fade-out animation for both transition directions.
     */
    fun finishWithResult() {
        val resultData = Bundle()
        resultData.putInt("Adrop_popup_Ad_Action", 4002)
        resultReceiver?.send(1004, resultData)
        super.finish()
        dismiss()
        creatives.forEach {
            AdTracker.release(it.id)
        }
        overridePendingTransition(R.anim.adrop_popup_ad_fade_out, R.anim.adrop_popup_ad_fade_out)
    }

    /**
     * The end action of the chosen animation decides what follows the exit; nothing happens here
     * once dismissed is set.
     */
    fun dismiss() {
        if (!dismissed && shown) {
            dismissed = true
            if (bottomPosition) {
                slideOut(BottomDismissAction(this))
            } else {
                fadeOut(FadeDismissAction(this))
            }
        }
    }

    /**
     * Negative positions, such as the -1 from getCurrentPosition, are ignored. Otherwise any
     * pending task is cancelled and one ScrollTask for this position runs once after 500 ms.
     */
    fun scheduleAutoScroll(position: Int) {
        if (position < 0) return
        scrollTimer?.cancel()
        scrollTimer = null
        scrollTimer = Timer().apply {
            schedule(ScrollTask(this@AdropPopupAdActivity, position), 500)
        }
    }
}
