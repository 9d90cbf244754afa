/*
 * Holds the parameters of the remote config query. companyId, displayType and displayTag are
 * always sent, while bundleId and production are sent only when Present.
 */
package ads.model

import com.apollographql.apollo3.api.Optional

data class ConfigRequest(
    val companyId: String,
    val displayType: Boolean,
    val displayTag: String,
    val bundleId: Optional<String?> = Optional.Absent,
    val production: Optional<Boolean?> = Optional.Absent
) {
    fun toMap(): Map<String, Any?> = mapOf(
        "companyId" to companyId, "displayType" to displayType, "displayTag" to displayTag,
        "bundleId" to bundleId, "production" to production
    )
}
