/*
 * Fetches the ad list for the session's unit and hands it to the cache, which downloads the
 * creatives and stores the list. A response carrying an error code ends the call without caching.
 */
package app.lorsaria

import ads.operation.RequestAdListResult
import sdk.AdropSdk

class PreloadAdsContinuation(
    private val sdk: AdropSdk,
    private val session: SplashAdLoader,
) : suspend () -> Unit {

    override suspend operator fun invoke() {
        val response = sdk.client().requestAdList(session.unitId)
        response.errorCode?.run {
            return
        }
        val ads = (response.response?.data as RequestAdListResult?)?.ads?.map {
            // Null entries become SplashAd() instead of being dropped.
            if (null != it) SplashAd(
                it.txId,
                it.creative ?: "",
                it.startTime ?: 0L,
                it.endTime ?: 0L,
                it.closeTime ?: 0
            ) else SplashAd()
        } ?: emptyList<SplashAd>()
        session.cache.cacheCreatives(ads)
    }
}
