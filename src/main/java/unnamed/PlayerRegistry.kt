package unnamed

import androidx.media3.ui.PlayerView
import sdk.AdropSdk
import java.util.WeakHashMap

/**
 * Player views keyed by transaction id, so that their players can be released.
 */
object PlayerRegistry {

    /**
     * Weak keys: an entry can vanish once its id string is unreachable elsewhere.
     */
    @JvmField
    val players: WeakHashMap<String, PlayerView> = WeakHashMap()

    @JvmStatic
    fun get(txId: String): PlayerView? = players[txId]

    @JvmStatic
    fun releaseAsync(txId: String) {
        AdropSdk.getInstance().executor().execute { releasePlayer(txId) }
    }

    @JvmStatic
    fun releasePlayer(txId: String) {
        // Does nothing if no view is registered for txId.
        players.remove(txId)?.player?.release()
    }
}
