package app.lorsaria

class NotifyIfPending(
    private val session: SplashAdLoader,
    private val callback: ((SplashAd?) -> Unit)?,
) : () -> Unit {

    /**
     * Reports "no ad" (null) only if nothing has been displayed yet, and marks the session
     * displayed so that a late answer is dropped.
     */
    override fun invoke() {
        if (!session.displayed) {
            session.displayed = true
            callback?.invoke(null)
        }
    }
}
