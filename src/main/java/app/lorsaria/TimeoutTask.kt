package app.lorsaria

import io.adrop.ads.splash.AdropSplashAdActivity
import java.util.TimerTask
import sdk.AdropSdk

/**
 * With an activity, the ad's time is up: the splash closes on the main thread. With a loader,
 * the request's time is up: the action runs.
 */
class TimeoutTask private constructor(
    private val activity: AdropSplashAdActivity?,
    private val action: (() -> Unit)?
) : TimerTask() {

    constructor(activity: AdropSplashAdActivity) : this(activity, null)

    constructor(@Suppress("UNUSED_PARAMETER") loader: SplashAdLoader, action: () -> Unit) : this(null, action)

    override fun run() {
        activity?.let { AdropSdk.getInstance().executor().execute { it.closeActivity() } }
        action?.invoke()
    }
}
