package tracking

/**
 * Creative ids whose click was already reported while their popup is open; the popup releases
 * them when it closes, so the next showing reports again.
 */
object AdTracker {
    private val clicked = mutableSetOf<String>()

    /**
     * True only for the first click of a creative.
     */
    fun track(id: String): Boolean = clicked.add(id)

    fun release(id: String) {
        clicked.remove(id)
    }
}
