/*
 * Holds the parameters of an event mutation. companyId, eventName and requestTime are always sent,
 * while extra is sent only when Present.
 */
package ads.model

import com.apollographql.apollo3.api.Optional

data class EventRequest(
    val companyId: String,
    val eventName: String,
    val extra: Optional<String?> = Optional.Absent,
    val requestTime: Long
) {
    fun toMap(): Map<String, Any?> = mapOf(
        "companyId" to companyId, "eventName" to eventName, "extra" to extra, "requestTime" to requestTime
    )
}
