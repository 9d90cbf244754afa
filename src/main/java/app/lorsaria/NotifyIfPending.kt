package app.lorsaria

class NotifyIfPending(
    private val session: SplashAdLoader,
    private val callback: ((SplashAd?) -> Unit)?,
) : () -> Unit {

    /**
     * Reports "no ad" (null) only if nothing has been displayed yet.
     */
    override fun invoke() {
        if (!session.displayed)
            callback?.invoke(null)
    }
}
