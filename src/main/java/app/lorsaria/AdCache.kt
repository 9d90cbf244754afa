/*
 * Holds splash ads for one unit id. It picks the first usable ad from a list, starts an image
 * download for each creative and saves the ad list with a timestamp in shared preferences. It also
 * deletes downloaded images. The preference keys end with unitId, the same keys
 * ClearCacheContinuation removes.
 */
package app.lorsaria

import adrop.support.ImageSaver
import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import sdk.AdropSdk

class AdCache(
    val context: Context,
    val unitId: String,
) {

    /**
     * Seven days in milliseconds: 7 × 86,400,000 = 604,800,000.
     */
    val maxAgeMillis = 7 * 86_400_000L

    fun selectValidAd(ads: List<SplashAd>): SplashAd? {
        val localTime = System.currentTimeMillis()
        return ads.firstOrNull { ad ->
            if (unitId.contains("PUBLIC_TEST_UNIT_ID")) {
                // Test units ignore the time window, so any ad with a creative URL qualifies.
                ad.creative.length > 0
            } else {
                // The window includes its start and excludes its end: an ad whose endTime equals
                // the current time is skipped.
                ad.startTime <= localTime &&
                    ad.endTime > localTime &&
                    ad.creative.length > 0
            }
        }
    }

    fun cacheCreatives(ads: List<SplashAd>) {
        val cacheData = JSONArray()
        ads.forEach { ad ->
            val handler = EmptyCallback
            val url = ad.creative
            if (url.isEmpty()) {
                handler()
            } else {
                AdropSdk.getInstance().scope().launch(ImageSaver(context, url, handler))
            }
            val json = JSONObject().apply {
                with(ad) {
                    put("txId", txId)
                    put("creative", creative)
                    put("startTime", startTime)
                    put("endTime", endTime)
                    put("closeTime", closeTime)
                }
            }
            cacheData.put(json)
        }
        // The preference write runs on the SDK scope after cacheData is fully built, and commit
        // writes synchronously on that coroutine.
        AdropSdk.getInstance().scope().launch {
            with(context.getSharedPreferences("io.adrop.ads.splash_ad", Context.MODE_PRIVATE).edit()) {
                putString("adrop_splash_ads_" + unitId, cacheData.toString())
                putLong("adrop_splash_ads_updated_at_" + unitId, System.currentTimeMillis())
                commit()
            }
        }
    }

    fun deleteCachedImages() {
        try {
            val rootFolder = java.io.File(
                context.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES),
                "images"
            )
            if (rootFolder.isDirectory) {
                rootFolder.listFiles()?.forEach { f ->
                    f.delete()
                }
            }
        } catch (e: Exception) {
        }
    }
}
