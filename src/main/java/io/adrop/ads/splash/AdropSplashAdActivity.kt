/*
 * Shows a splash image ad at launch and then opens a target activity named in resources. onCreate
 * reads the ad unit id, a request timeout clamped to 500–3000 ms and the target class name, builds
 * a SplashAdLoader, initializes the SDK if needed and sets the layout. bindImageView then binds
 * the image view and starts the load with an AdLoadHandler. loadImage decodes the creative file,
 * fades it in and sizes it, and every outcome is reported through postEvent on the SDK executor.
 * closeActivity cancels both timers, starts the target and posts CLOSE, while onResume and onPause
 * start and cancel a show timer once txId is set.
 */
package io.adrop.ads.splash

import errors.ErrorCode
import types.AdType
import listeners.ViewState
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.children
import app.lorsaria.AdLoadHandler
import app.lorsaria.ShowTimeoutTask
import app.lorsaria.SplashAdLoader
import sdk.AdropSdk
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import startup.SdkInitializer
import io.adrop.ads.R
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.view.ViewGroup
import android.view.animation.PathInterpolator
import android.widget.ImageView
import android.widget.RelativeLayout
import java.io.FileInputStream
import java.util.Timer
import kotlin.math.min

class AdropSplashAdActivity : AppCompatActivity() {
    lateinit var imageView: ImageView
    var targetActivityClass: String? = null
    var timeoutTimer: Timer? = null
    var showTimer: Timer? = null
    /**
     * Sent as isAdLoaded with the CLOSE event in closeActivity.
     */
    var adLoaded = false
    var adLoader: SplashAdLoader? = null
    var eventListener: ViewState? = null

    var creativeId = ""
    /**
     * A non-empty value is what makes onResume schedule a ShowTimeoutTask, and an empty one means
     * no show timer is started.
     */
    var txId = ""
    var adUnitId: String = ""

    companion object {
        private const val ANIMATION_DURATION = 300L
        private const val MEDIA_HORIZONTAL_PADDING_DP = 24f
        private const val MEDIA_TOP_GAP_DP = 36f
        private const val MEDIA_MAX_WIDTH_DP = 520f
        private const val DEFAULT_TIMEOUT = 1000L

        // Fades the image in and fits it to the screen width and the height left beside the other image in the layout
        private fun layoutImageView(activity: AdropSplashAdActivity) {
            activity.imageView.animate().alpha(1f).setDuration(ANIMATION_DURATION)
                .setInterpolator(PathInterpolator(0.76f, 0f, 0.24f, 1f)).start()

            // Example at density 2 on a 1080 px wide screen: padding is 48, contentWidth is 984,
            // maxWidth is 1040, so targetWidth is 984 and the 4:3 targetHeight is 738.
            val horizontalPadding = (MEDIA_HORIZONTAL_PADDING_DP * activity.resources.displayMetrics.density).toInt()
            val contentWidth = activity.resources.displayMetrics.widthPixels - (horizontalPadding * 2)

            val maxWidth = (MEDIA_MAX_WIDTH_DP * activity.resources.displayMetrics.density).toInt()
            val targetWidth = min(maxWidth, contentWidth)
            var targetHeight = targetWidth * 3 / 4

            val rootView = activity.findViewById<ViewGroup>(android.R.id.content)
            var availableHeight = activity.resources.displayMetrics.heightPixels
            try {
                // If the root has no child, or its first child is not a RelativeLayout, the cast
                // throws and the empty catch keeps the full screen height.
                val relativeLayout = rootView?.children?.firstOrNull() as RelativeLayout
                for (childView in relativeLayout.children) {
                    if (childView is ImageView && childView.id != activity.imageView.id) {
                        // This is the declared layout height, not a measured one.
                        val adHeight = childView.layoutParams.height
                        val paddingTop = (MEDIA_TOP_GAP_DP * activity.resources.displayMetrics.density).toInt()
                        // Example: heightPixels 2400, adHeight 600 and a gap of 72 give (2400 -
                        // 600) / 2 - 72 = 828, so targetHeight stays at 738.
                        availableHeight = (availableHeight - adHeight) / 2 - paddingTop
                        break
                    }
                }
            } catch (e: Exception) {
            }

            targetHeight = min(targetHeight, availableHeight)
            val layoutParams = RelativeLayout.LayoutParams(
                targetWidth, targetHeight
            )
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
            // Bottom-centered, and FIT_CENTER keeps the bitmap's aspect ratio inside the computed
            // box.
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            activity.imageView.layoutParams = layoutParams
            activity.imageView.scaleType = ImageView.ScaleType.FIT_CENTER

            activity.imageView.requestLayout()
        }

        fun dispatchEvent(activity: AdropSplashAdActivity, adType: AdType, isAdLoaded: Boolean?, errorCode: ErrorCode?) {
            // Nothing happens when no listener is set. Note that onEvent takes errorCode before
            // isAdLoaded.
            activity.eventListener?.onEvent(adType, errorCode, isAdLoaded)
        }
    }

    fun closeActivity() {
        // This guard stops a second call from opening the target again or posting another CLOSE
        // after finish has begun.
        if (!isFinishing && !isDestroyed) {
            timeoutTimer?.cancel()
            timeoutTimer = null

            showTimer?.cancel()
            showTimer = null

            targetActivityClass?.let {
                val intent = Intent(this, Class.forName(it))
                // If the target already exists in the task, the activities above it are cleared
                // instead of stacking a new copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
            }

            postEvent(AdType.CLOSE, isAdLoaded = adLoaded)
            finish()
        }
    }

    fun postEvent(
        adType: AdType,
        errorCode: ErrorCode? = ErrorCode.ERROR_CODE_AD_NO_FILL,
        isAdLoaded: Boolean? = false
    ) {
        // The listener is invoked from the SDK executor, not inline on the calling thread.
        AdropSdk.getInstance().executor().execute { dispatchEvent(this, adType, isAdLoaded, errorCode) }
    }

    fun loadImage(creative: String) {
        val imageFile = adLoader?.getImageFile(creative)
        // A missing file reports INVALID as no-fill and closes the screen. A decode exception
        // below reports INTERNAL and leaves the screen open.
        if (imageFile == null) {
            postEvent(AdType.INVALID)
            closeActivity()
            return
        }

        try {
            val bitmap = FileInputStream(imageFile).use { BitmapFactory.decodeStream(it) }
            imageView.setImageBitmap(bitmap)

            // The image starts hidden. Sizing and the fade-in are posted so they run after the
            // view has been attached.
            imageView.alpha = 0f
            imageView.post {
                layoutImageView(this)
            }

            postEvent(AdType.VALID, errorCode = null, isAdLoaded = true)
        } catch (e: Exception) {
            postEvent(AdType.INVALID, errorCode = ErrorCode.ERROR_CODE_INTERNAL)
        }
    }

    // MARK: - Setup
    fun bindImageView() {
        try {
            imageView = findViewById(R.id.adrop_splash_ad_image)
        } catch (e: Exception) {
            closeActivity()
        }

        // The load starts only after setContentView and view binding have run.
        adLoader?.load(AdLoadHandler(this))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The splash screen library requires this call before super.onCreate. Removing the
            // system splash at once lets this activity's own layout show.
            installSplashScreen()
                .setOnExitAnimationListener { it.remove() }
        }

        this.adUnitId = this.resources.getString(R.string.adrop_splash_ad_unit_id)

        var requestTimeout: Long = DEFAULT_TIMEOUT

        try {
            val identifierName = "adrop_splash_ad_request_timeout"
            // getIdentifier returns 0 when the app defines no such integer, and the library
            // default is used instead.
            val identifier = this.resources.getIdentifier(identifierName, "integer", packageName)

            // 리소스 ID가 유효한 경우에는 해당 ID로 가져오기
            val timeout = if (identifier > 0) {
                this.resources.getInteger(identifier)
            } else {
                this.resources.getInteger(R.integer.adrop_splash_ad_default_request_timeout)
            }
            // Example: 200 becomes 500, 5000 becomes 3000 and 1500 stays 1500. Any exception
            // leaves DEFAULT_TIMEOUT of 1000.
            requestTimeout = if (timeout < 500) 500 else if (timeout > 3000) 3000L else timeout.toLong()
        } catch (e: Exception) {
        }

        this.adLoader = SplashAdLoader(this, this.adUnitId, requestTimeout)
        this.targetActivityClass = this.resources.getString(R.string.adrop_splash_ad_target_activity)
        timeoutTimer = Timer()

        super.onCreate(savedInstanceState)

        try {
            // A throw here is taken to mean the SDK is not set up, so it is initialized with this
            // activity's application.
            AdropSdk.getInstance().application()
        } catch (e: Exception) {
            val application = this.getApplication()
            SdkInitializer.initialize(application, true)
        }

        try {
            this.setContentView(R.layout.adrop_activity_splash_ad)
        } catch (e: Exception) {
            this.setContentView(R.layout.adrop_activity_splash_ad_fallback)
        } finally {
            // Runs whether the main layout or the fallback was set.
            this.bindImageView()
        }
    }

    override fun onDestroy() {
        // A back press finishes the screen without closeActivity, so its timer is released here.
        timeoutTimer?.cancel()
        timeoutTimer = null
        super.onDestroy()
    }

    override fun onPause() {
        // Cancelled so the task cannot fire while the screen is not in the foreground.
        showTimer?.cancel()
        showTimer = null
        super.onPause()
    }

    override fun onResume() {
        if (txId.isNotEmpty()) {
            val timer = Timer()
            this.showTimer = timer
            // Only scheduled once a tx id is set, firing 500 ms after resume. onPause
            // cancels it, so each resume starts a fresh timer.
            timer.schedule(ShowTimeoutTask(this, txId), DEFAULT_TIMEOUT / 2)
        }

        super.onResume()
    }
}
