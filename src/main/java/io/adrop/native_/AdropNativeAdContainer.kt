/*
 * Hosts an AdropNativeAdView, inflated from a layout, inside a LinearLayout. The inner view is
 * made clickable as a whole and is stretched to this container's bounds on every layout pass. The
 * media view and ad passed in are forwarded to it.
 */
package io.adrop.native_

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import nativeads.NativeAd
import io.adrop.ads.nativeAd.AdropNativeAdView
import io.adrop.ads.R
import model.AdropMediaView

class AdropNativeAdContainer(context: Context, attrs: AttributeSet? = null): LinearLayout(context, attrs) {
  var nativeAdView: AdropNativeAdView

  init {
    LayoutInflater.from(context).inflate(R.layout.adrop_native_ad_view, this, true)
    nativeAdView = findViewById(R.id.container_view)
    nativeAdView.setEntireClick(true)
  }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        // Child coordinates are relative to this container, so r - l and b - t are its width and
        // height.
        nativeAdView.layout(0, 0, r - l, b - t)
    }

    fun setMediaView(id: Int) {
        // Nothing happens when no AdropMediaView with that id exists in this container's
        // hierarchy.
        findViewById<AdropMediaView>(id)?.let {
            nativeAdView.setMediaView(view = it)
            it.requestLayout()
        }
    }

    fun setNativeAd(nativeAd: NativeAd) {
        nativeAdView.setNativeAd(nativeAd)
    }
}
