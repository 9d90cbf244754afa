/*
 * Removes a unit's cached ad list and timestamp from the splash preferences, committing
 * synchronously, then deletes the downloaded images.
 */
package app.lorsaria

import android.content.Context

class ClearCacheContinuation(private val cache: AdCache) : () -> Unit {

    override fun invoke() {
        with(cache.context.getSharedPreferences("io.adrop.ads.splash_ad", Context.MODE_PRIVATE).edit()) {
            remove("adrop_splash_ads_" + cache.unitId)
            remove("adrop_splash_ads_updated_at_" + cache.unitId)
            commit()
        }
        cache.deleteCachedImages()
    }
}
