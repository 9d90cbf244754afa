/*
 * Holds one splash ad's transaction id, creative and timing values, with equality over all five
 * fields and a JSON rendering. The loader builds these from stored JSON entries and matches them
 * by txId when it drops a shown ad from the cache.
 */
package app.lorsaria

import org.json.JSONObject

/**
 * 스플래시 광고 데이터 클래스.
 * 광고 소재 정보를 보유.
 */
class SplashAd(
    val txId: String, val creative: String,
    val startTime: Long, val endTime: Long, val closeTime: Int
) {
    /**
     * No-argument constructor that fills every field with an empty string or zero.
     */
    constructor() : this("", "", 0L, 0L, 0)

    /**
     * An identity match returns true at once; otherwise all five fields must match in turn.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SplashAd) return false
        if (txId != other.txId) return false
        if (creative != other.creative) return false
        if (startTime != other.startTime) return false
        if (endTime != other.endTime) return false
        if (closeTime != other.closeTime) return false
        return true
    }
    /**
     * Folds the same five fields as equals with the 31-multiplier scheme, so equal ads always hash
     * alike.
     */
    override fun hashCode(): Int {
        var result = txId.hashCode()
        result = 31 * result + creative.hashCode()
        result = 31 * result + startTime.hashCode()
        result = 31 * result + endTime.hashCode()
        result = 31 * result + closeTime.hashCode()
        return result
    }

    /**
     * Uses the same keys that the loader reads back with getString, getLong and getInt.
     */
    override fun toString(): String {
        return JSONObject().apply {
            put("txId", txId); put("creative", creative)
            put("startTime", startTime); put("endTime", endTime); put("closeTime", closeTime)
        }.toString()
    }
}
