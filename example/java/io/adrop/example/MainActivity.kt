/*
 * One screen loads three ads side by side. A banner logs its callbacks, and a native ad binds its
 * views only once it is received. An interstitial shows itself as soon as it loads. Every callback
 * goes through log, so each output line carries its unit id.
 */
package io.adrop.example

import ads.Ad
import ads.AdListener
import ads.view.AdView
import ads.view.AdViewListener
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import errors.ErrorCode
import io.adrop.ads.nativeAd.AdropNativeAdView
import model.AdropMediaView
import nativeads.NativeAd
import nativeads.NativeAdListener

/**
 * The app's own screen, opened by the splash: a banner, a native ad, and an interstitial shown
 * once it is loaded.
 */
class MainActivity : AppCompatActivity() {
    /**
     * Kept in fields so the activity holds both ad objects for its lifetime.
     */
    lateinit var nativeAd: NativeAd
    lateinit var interstitial: Ad

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.example_main)

        // The unit id and listener are set before load, so the request uses this unit and every
        // outcome is logged.
        findViewById<AdView>(R.id.example_banner).apply {
            unitId = BANNER_UNIT
            listener = object : AdViewListener {
                override fun onAdReceived(adView: AdView) = log(adView.unitId, "onAdReceived")
                override fun onAdFailedToReceive(adView: AdView, errorCode: ErrorCode) = log(adView.unitId, "onAdFailedToReceive $errorCode")
                override fun onAdImpression(adView: AdView) = log(adView.unitId, "onAdImpression")
                override fun onAdClicked(adView: AdView) = log(adView.unitId, "onAdClicked")
            }
            load()
        }

        val nativeView = findViewById<AdropNativeAdView>(R.id.example_native)
        nativeAd = NativeAd(this, NATIVE_UNIT)
        nativeAd.setListener(object : NativeAdListener {
            override fun onAdReceived(ad: NativeAd) {
                log(ad.unitId, "onAdReceived")
                // The icon, headline and media views are attached before setNativeAd, so the ad
                // has its targets when it is bound.
                nativeView.setIconView(findViewById(R.id.example_native_icon))
                nativeView.setHeadlineView(findViewById(R.id.example_native_headline))
                nativeView.setMediaView(findViewById<AdropMediaView>(R.id.example_native_media))
                nativeView.setNativeAd(ad)
            }

            override fun onAdFailedToReceive(ad: NativeAd, errorCode: ErrorCode) = log(ad.unitId, "onAdFailedToReceive $errorCode")
            override fun onAdClick(ad: NativeAd) = log(ad.unitId, "onAdClick")
        })
        // The listener is set before show starts the request, so the receive callback is not
        // missed.
        nativeAd.show()

        interstitial = Ad(this, INTERSTITIAL_UNIT)
        interstitial.listener = object : AdListener {
            override fun onAdReceived(ad: Ad) {
                log(ad.unitId, "onAdReceived")
                // Shown from its own receive callback; the host waits for the screen this starts.
                ad.show(this@MainActivity)
            }

            override fun onAdFailedToReceive(ad: Ad, errorCode: ErrorCode) = log(ad.unitId, "onAdFailedToReceive $errorCode")
            override fun onAdDidPresentFullScreen(ad: Ad) = log(ad.unitId, "onAdDidPresentFullScreen")
            override fun onAdFailedToShowFullScreen(ad: Ad, errorCode: ErrorCode) = log(ad.unitId, "onAdFailedToShowFullScreen $errorCode")
            override fun onAdDidDismissFullScreen(ad: Ad) = log(ad.unitId, "onAdDidDismissFullScreen")
            override fun onAdImpression(ad: Ad) = log(ad.unitId, "onAdImpression")
            override fun onAdClicked(ad: Ad) = log(ad.unitId, "onAdClicked")
        }
        interstitial.load()
    }

    companion object {
        /**
         * ExampleHost uses the same constants to look these units up in the stub ads file.
         */
        const val BANNER_UNIT = "banner-unit"
        const val NATIVE_UNIT = "native-unit"
        const val INTERSTITIAL_UNIT = "interstitial-unit"

        /**
         * Prints "[unitId] event", for example "[banner-unit] onAdReceived".
         */
        fun log(unitId: String, event: String) = println("[$unitId] $event")
    }
}
