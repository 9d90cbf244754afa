/*
 * Delivers one splash ad for a unit. It reads the ad from a JSON list kept in shared preferences,
 * or requests a fresh one on the SDK scope under a timeout timer once that list is older than the
 * cache's max age. Every call first reports null if targets are not accepted or the unit id is
 * empty. Only the first call on an instance makes a fresh request, sends an AD_TRY event and
 * starts a preload. A later call that finds the cache expired returns without invoking the
 * callback.
 */
package app.lorsaria

import types.AdType
import sdk.AdropSdk
import startup.SdkInitializer
import android.content.Context
import android.os.Environment
import java.io.File
import java.util.Timer
import java.util.zip.CRC32
import org.json.JSONArray

/**
 * 스플래시 광고 로더.
 *
 * - 캐시가 만료되지 않았으면 캐시된 광고를 바로 전달하고, 만료되었으면 첫 로드에서 새로 요청
 */
class SplashAdLoader(
    val context: Context,
    val unitId: String,
    val timeoutMillis: Long
) {
    /**
     * Holds the pending timeout timer, which load cancels before it schedules a new one.
     */
    var timeoutTimer: Timer? = null
    /**
     * The cache's context and unitId are also used to build the preference keys that load reads
     * directly.
     */
    val cache = AdCache(context, unitId)

    /**
     * Set to true when a stored ad has been handed to the callback, even if that ad was null.
     */
    var displayed = false
    /**
     * Stays true until the end of the first load call, and gates both the fresh request and the
     * AD_TRY and preload step.
     */
    var firstLoad = true

    /**
     * Names the file by the CRC32 of the URL bytes, so the same URL always maps to the same PNG
     * path under the Pictures/images folder. The folder is created if missing, and any exception
     * returns null.
     */
    fun getImageFile(url: String): File? {
        return try {
            val baseDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
            val imgDir = File(baseDir, "images").also { if (!it.exists()) it.mkdirs() }
            val crc = CRC32().apply { update(url.toByteArray()) }
            File(imgDir, "vendor_ad_${crc.value}.png")
        } catch (_: Exception) { null }
    }

    fun load(callback: (SplashAd?) -> Unit) {
        // Both checks report null at once, and isUnitIdEmpty also launches a cache clear when it
        // fires.
        if (!AdropSdk.getInstance().targetsAccepted || isUnitIdEmpty()) {
            callback.invoke(null)
            return
        }

        val maxAge = cache.maxAgeMillis
        // The key ends in the unit id. A missing entry reads as 0, so a cache that was never
        // filled counts as expired.
        val updatedAt = cache.context.getSharedPreferences("io.adrop.ads.splash_ad", Context.MODE_PRIVATE)
            .getLong("adrop_splash_ads_updated_at_${cache.unitId}", 0L)

        // Example: updatedAt 1000, maxAge 5000 and now 7000 give 6000 < 7000, which is expired. A
        // zero or negative timeout still takes the stored-list path even when the list is expired.
        if (updatedAt + maxAge < System.currentTimeMillis() && timeoutMillis > 0) {
            // 캐시가 만료된 경우: 첫 로드일 때만 새로 요청
            if (firstLoad) {
                // A true result from isLoadBlocked blocks loading, so the callback gets null and no
                // request is made.
                if (isLoadBlocked()) {
                    callback.invoke(null)
                } else {
                    // Cancelling the earlier timer first means only one timeout task is pending
                    // per loader.
                    timeoutTimer?.cancel()
                    timeoutTimer = null
                    // The timeout task and the request continuation get the same callback.
                    val timerTask = TimeoutTask(this, NotifyIfPending(this, callback))
                    timeoutTimer = Timer().also {
                        it.schedule(timerTask, timeoutMillis)
                    }
                    val sdkInstance = AdropSdk.getInstance()
                    // The request runs asynchronously on the SDK scope, and the config refresh
                    // below starts alongside it.
                    sdkInstance.scope().launch(LoadAdsContinuation(sdkInstance, this, callback))
                    sdkInstance.config.fetchConfigIfStale()
                }
            }
        } else {
            // 캐시 로드
            val json = cache.context.getSharedPreferences("io.adrop.ads.splash_ad", Context.MODE_PRIVATE)
                .getString("adrop_splash_ads_${cache.unitId}", null)
            // Each entry must hold all five keys. A missing key makes the JSONObject getter throw,
            // and the exception propagates out of load.
            val availableAds = if (json != null) {
                val array = JSONArray(json)
                (0 until array.length()).map { index ->
                    val item = array.getJSONObject(index)
                    SplashAd(
                        item.getString("txId"),
                        item.getString("creative"),
                        item.getLong("startTime"),
                        item.getLong("endTime"),
                        item.getInt("closeTime")
                    )
                }
            } else {
                // With no stored list, selectValidAd is given an empty list.
                emptyList()
            }
            // The result may be null, and the callback is invoked either way.
            val ad = cache.selectValidAd(availableAds)
            displayed = true
            // After delivery the shown ad is removed from the stored list by txId. When ad is
            // null, ad?.txId is null and every entry is written back.
            callback.invoke(ad)

            // 노출한 광고 제외
            cache.cacheCreatives(availableAds.filter { it.txId != ad?.txId })
        }

        // Runs once per instance. It clears firstLoad, reports AD_TRY on the SDK scope, and
        // launches a preload and a config refresh unless loading is blocked.
        if (firstLoad) {
            firstLoad = false
            val instance = AdropSdk.getInstance()
            instance.scope().launch { instance.client().trackEvent(AdType.AD_TRY, "AD_TRY", unitId) }
            // On the expired path this is the second isLoadBlocked check in the same call, and
            // each true result launches its own cache clear.
            if (!isLoadBlocked()) {
                instance.scope().launch(PreloadAdsContinuation(instance, this))
                instance.config.fetchConfigIfStale()
            }
        }
    }

    var impressionTracked = false
    var delivered = false

    /**
     * 운영 환경에서 설정이 비활성이고 테스트 unitId가 아니면 true를 반환하고 캐시를 비운다.
     */
    fun isLoadBlocked(): Boolean {
        val result = SdkInitializer.isProduction() &&
            !AdropSdk.getInstance().config.active &&
            !unitId.contains("PUBLIC_TEST_UNIT_ID")
        // The clear is launched on the SDK scope, so it may still be running when the caller acts
        // on the result.
        if (result) AdropSdk.getInstance().scope().launch(ClearCacheContinuation(cache))
        return result
    }

    /** unitId가 비어있는지 확인 */
    fun isUnitIdEmpty(): Boolean {
        val isEmpty = unitId.isEmpty()
        // As in isLoadBlocked, the check itself schedules a cache clear when the id is empty.
        if (isEmpty) AdropSdk.getInstance().scope().launch(ClearCacheContinuation(cache))
        return isEmpty
    }
}
