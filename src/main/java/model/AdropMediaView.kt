package model

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * Where the app wants the native ad's media; AdropNativeAdView puts the ad's web view into it.
 */
class AdropMediaView(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs)
