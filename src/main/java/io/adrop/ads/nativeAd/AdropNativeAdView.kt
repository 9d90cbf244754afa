/*
 * Binds a loaded NativeAd to views the publisher picks from their own layout. The setters record
 * which children act as icon, headline, advertiser, profile, call-to-action and media, and
 * setNativeAd then loads images, moves the ad's media view into the media slot and installs touch
 * handlers on the recorded views. A handler counts a click only when the finger lifts inside the
 * view's bounds. It then reports the click through the ad's media view and either runs the
 * publisher's listener or opens a URL with CustomTabLauncher. Views must be set before
 * setNativeAd, but listeners are read at touch time.
 */
package io.adrop.ads.nativeAd

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import sdk.AdropSdk
import app.nativead.internal.ImpressionCheckTask
import app.nativead.internal.ImpressionChecker
import logging2.TagLogger
import model.AdropMediaView
import nativeads.NativeAd
import adrop.support.CustomTabLauncher
import adrop.support.ImageHelper
import java.util.Timer

class AdropNativeAdView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    private val logger = TagLogger(AdropNativeAdView::class.java)

    private var iconView: View? = null
    private var headlineView: View? = null
    private var advertiserView: View? = null
    private var profileLogoView: View? = null
    private var profileNameView: View? = null
    private var callToActionView: View? = null
    private var mediaView: AdropMediaView? = null

    private var iconClickListener: OnClickListener? = null
    private var headlineClickListener: OnClickListener? = null
    private var advertiserClickListener: OnClickListener? = null
    private var profileLogoClickListener: OnClickListener? = null
    private var profileNameClickListener: OnClickListener? = null

    /**
     * When true, setNativeAd makes the whole container clickable and setMedia copies the flag into
     * the media view's preventClick.
     */
    private var entireClick = false

    /**
     * Null means no impression check is pending; scheduleImpressionCheck and cancelImpressionCheck
     * read and reset it.
     */
    var impressionTimer: Timer? = null

    private fun setAdvertiser(ad: NativeAd) {
        // Returning true consumes every touch, so the view's own click handling never runs and
        // only handleTouch reacts.
        advertiserView?.setOnTouchListener { view, motionEvent ->
            handleTouch(view, motionEvent, ad, advertiserClickListener)
            true
        }
    }

    private fun setCallToAction(ad: NativeAd) {
        callToActionView?.setOnTouchListener { view, motionEvent ->
            handleTouch(view, motionEvent, ad, null)
            // A Button gets false back, so it keeps its own press and click handling after
            // handleTouch runs; any other view consumes the event.
            return@setOnTouchListener view !is Button
        }
    }

    private fun setHeadline(ad: NativeAd) {
        headlineView?.setOnTouchListener { view, motionEvent ->
            handleTouch(view, motionEvent, ad, headlineClickListener)
            true
        }
    }

    private fun setIcon(ad: NativeAd) {
        (iconView as? ImageView)?.let {
            ImageHelper.loadInto(it, ad.iconUrl, false)
        }
        iconView?.setOnTouchListener { view, motionEvent ->
            handleTouch(view, motionEvent, ad, iconClickListener)
            true
        }
    }

    private fun setMedia(ad: NativeAd) {
        if (ad.isDestroyed) return
        // Detaching first is required because Android's addView throws when the child already has
        // a parent, which happens when the same ad is bound again.
        val parent = ad.mediaView.parent as ViewGroup?
        parent?.removeView(ad.mediaView)
        this.mediaView?.run {
            removeAllViews()
            addView(ad.mediaView)
        }
        // setMedia runs before the container listener below, so setEntireClick must precede
        // setNativeAd for both to agree.
        ad.mediaView.preventClick = entireClick
    }

    private fun setProfileLogo(ad: NativeAd) {
        (profileLogoView as? ImageView)?.let {
            ImageHelper.loadInto(it, ad.profile.logoUrl, false)
        }
        profileLogoView?.setOnTouchListener { view, motionEvent ->
            val listener = profileLogoClickListener
            // The bounds are in the view's own coordinates, matching MotionEvent x and y. In a
            // 200x80 view, a lift at (150, 40) counts, while a lift dragged off to (150, 95) is
            // ignored.
            val rect = Rect(0, 0, view.right - view.left, view.bottom - view.top)
            if (motionEvent.action == MotionEvent.ACTION_UP && rect.contains(motionEvent.x.toInt(), motionEvent.y.toInt())) {
                clickAd(ad, view)
                // Without a listener, a tap opens the profile link
                if (listener == null) {
                    // The profile link is used here, not the destinationUrl that handleTouch
                    // opens.
                    CustomTabLauncher.openUrl(context, ad.profile.linkUrl)
                } else {
                    listener.onClick(view)
                }
            }
            view !is Button
        }
    }

    private fun setProfileName(ad: NativeAd) {
        profileNameView?.setOnTouchListener { view, motionEvent ->
            val listener = profileNameClickListener
            val rect = Rect(0, 0, view.right - view.left, view.bottom - view.top)
            if (motionEvent.action == MotionEvent.ACTION_UP && rect.contains(motionEvent.x.toInt(), motionEvent.y.toInt())) {
                clickAd(ad, view)
                // Without a listener, a tap opens the profile link
                if (listener == null) {
                    CustomTabLauncher.openUrl(context, ad.profile.linkUrl)
                } else {
                    listener.onClick(view)
                }
            }
            view !is Button
        }
    }

    /**
     * Shared by icon, headline, advertiser and call-to-action. Down, move and cancel events return
     * at once. The call-to-action always passes null, so it always opens destinationUrl.
     */
    fun handleTouch(
        view: View, event: MotionEvent, ad: NativeAd,
        listener: OnClickListener?,
    ) {
        val rect = Rect(0, 0, view.right - view.left, view.bottom - view.top)
        if (event.action != MotionEvent.ACTION_UP || !rect.contains(event.x.toInt(), event.y.toInt())) return

        clickAd(ad, view)
        if (listener == null) {
            CustomTabLauncher.openUrl(context, ad.destinationUrl)
        } else {
            listener.onClick(view)
        }
    }

    /**
     * The view is stored only if it is a TextView; otherwise the previous view is kept. The
     * listener is replaced either way.
     */
    fun setAdvertiserView(view: View, listener: OnClickListener? = null) {
        if (view is TextView) {
            advertiserView = view
        } else {
            logger.log("$view cannot be cast to TextView")
        }
        advertiserClickListener = listener
    }

    fun setHeadlineView(view: View, listener: OnClickListener? = null) {
        if (view is TextView) {
            headlineView = view
        } else {
            logger.log("$view cannot be cast to TextView")
        }
        headlineClickListener = listener
    }

    fun setIconView(view: View, listener: OnClickListener? = null) {
        if (view is ImageView) {
            iconView = view
        } else {
            logger.log("$view cannot be cast to ImageView")
        }
        iconClickListener = listener
    }

    /**
     * Accepts any view type without a check, unlike the icon, headline and advertiser setters.
     */
    fun setProfileLogoView(view: View, listener: OnClickListener? = null) {
        profileLogoView = view
        profileLogoClickListener = listener
    }

    fun setProfileNameView(view: View, listener: OnClickListener? = null) {
        profileNameView = view
        profileNameClickListener = listener
    }

    /**
     * The view is only type-checked and logged, never stored, so no handler is installed on it.
     */
    fun setBodyView(view: View) {
        if (view !is TextView) {
            logger.log("$view cannot be cast to TextView")
        }
    }

    /**
     * A Button is a TextView, so it passes this check. There is no listener parameter, so taps
     * always go to the destination URL.
     */
    fun setCallToActionView(view: View) {
        if (view is TextView) {
            callToActionView = view
        } else {
            logger.log("$view cannot be cast to Button or TextView")
        }
    }

    fun setEntireClick(enabled: Boolean) {
        entireClick = enabled
    }

    fun setMediaView(view: AdropMediaView) {
        mediaView = view
    }

    /**
     * When entireClick is false, a container listener installed by an earlier call is not removed.
     */
    fun setNativeAd(ad: NativeAd) {
        if (ad.isDestroyed) return
        setIcon(ad)
        setHeadline(ad)
        setMedia(ad)
        setAdvertiser(ad)
        setCallToAction(ad)
        setProfileLogo(ad)
        setProfileName(ad)
        AdropSdk.getInstance().getImpressionTracker().setVisibilityListener(this, ImpressionChecker(this, ad))
        if (entireClick) {
            setOnClickListener {
                clickAd(ad, it)
            }
        }
    }

    companion object {

        /**
         * Every click path ends here. The click is reported through the ad's media view, whichever
         * view was touched.
         */
        fun clickAd(ad: NativeAd, view: View) {
            ad.mediaView.click()
        }

        @JvmStatic
        fun scheduleImpressionCheck(nativeView: AdropNativeAdView, ad: NativeAd) {
            // While a check is pending, repeated calls do nothing. The task runs once after 500 ms
            // on the Timer's own background thread.
            if (nativeView.impressionTimer == null) {
                val timer = Timer()
                nativeView.impressionTimer = timer
                timer.schedule(ImpressionCheckTask(nativeView, ad), 500L)
            }
        }

        @JvmStatic
        fun cancelImpressionCheck(nativeView: AdropNativeAdView) {
            // A cancelled Timer cannot schedule again, so clearing the field lets the next
            // scheduleImpressionCheck create a new one.
            nativeView.impressionTimer?.cancel()
            nativeView.impressionTimer = null
        }
    }
}
