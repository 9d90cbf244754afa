package ads.core

import model.AdData

/**
 * One ad kept per unit id until a load takes it.
 */
object AdCache {
    private val ads = HashMap<String, AdData?>()

    fun store(unitId: String, ad: AdData?) {
        ads[unitId] = ad
    }

    fun isCached(unitId: String): Boolean = ads[unitId] != null

    fun load(unitId: String): AdData? = ads[unitId]

    fun evict(unitId: String) {
        ads.remove(unitId)
    }
}
