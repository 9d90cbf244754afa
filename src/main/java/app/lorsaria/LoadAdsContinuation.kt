package app.lorsaria

import adrop.support.ImageSaver
import ads.operation.RequestAdListResult
import sdk.AdropSdk

class LoadAdsContinuation(
    private val sdk: AdropSdk,
    private val session: SplashAdLoader,
    private val callback: ((SplashAd?) -> Unit)?,
) : suspend () -> Unit {

    override suspend operator fun invoke() {
        val response = sdk.client().requestAdList(session.unitId)
        // Stop if the session was shown while the request was in flight.
        if (session.displayed) return
        // Null entries become a default SplashAd; missing fields become empty or zero.
        val ads = (response.response?.data as RequestAdListResult?)?.ads?.map {
            if (it != null) SplashAd(
                it.txId,
                it.creative ?: "",
                it.startTime ?: 0L,
                it.endTime ?: 0L,
                it.closeTime ?: 0
            ) else SplashAd()
        } ?: emptyList<SplashAd>()
        val ad = session.cache.selectValidAd(ads)
        val application = sdk.application()
        val url = ad?.creative ?: ""
        val handler = ad?.run {
            {
                // displayed is checked again because this may run after the image download. Setting
                // displayed and dropping the timer stops the timeout path from reporting too.
                if (!session.displayed) {
                    callback?.invoke(this)
                    session.displayed = true
                    session.timeoutTimer?.cancel()
                    session.timeoutTimer = null
                }
            }
        } ?: {
            if (!session.displayed) {
                callback?.invoke(ad)
                session.displayed = true
                session.timeoutTimer?.cancel()
                session.timeoutTimer = null
            }
        }
        // Without a creative there is nothing to download, so report the result right away
        if (url.isEmpty()) {
            handler()
        } else {
            AdropSdk.getInstance().scope().launch(ImageSaver(application, url, handler))
        }
    }
}
