package io.adrop.native_

import nativeads.NativeAd
import nativeads.NativeAdListener
import android.content.Context
import android.os.Handler
import android.os.Looper

object AdropNativeAdCache {
    private val mainHandler = Handler(Looper.getMainLooper())
    private val adCache = mutableMapOf<String, NativeAd>()

    private fun createAndCacheAd(
        context: Context,
        unitId: String,
        listener: NativeAdListener,
        requestId: String
    ) {
        val ad = NativeAd(context, unitId).apply {
            setListener(listener)
        }

        adCache[requestId] = ad
    }

    private fun destroyAd(ad: NativeAd) {
        ad.destroy()
    }

    fun loadAd(
        context: Context,
        unitId: String,
        requestId: String,
        listener: NativeAdListener
    ) {
        // A cached request id is not recreated. The check and the construction run on the main
        // thread, so the ad appears in the cache only after this post runs.
        mainHandler.post { if (adCache[requestId] == null) createAndCacheAd(context, unitId, listener, requestId) }
    }

    fun releaseAd(requestId: String) {
        // Removed and destroyed on the main thread, after any creation posted before it.
        mainHandler.post {
            val ad = adCache.remove(requestId)
            if (ad != null) destroyAd(ad)
        }
    }

    fun getAd(requestId: String): NativeAd? {
        return adCache[requestId]
    }

    fun showAd(requestId: String) {
        val ad = adCache[requestId]
        if (ad != null) {
            ad.show()
        }
    }

    fun findRequestId(ad: NativeAd): String {
        // Returns an empty string when the ad is not cached.
        return adCache.entries.find { it.value == ad }?.key ?: ""
    }
}
