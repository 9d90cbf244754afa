/*
 * Holds the parameters of an ad request. Every field but companyId is an Optional that defaults to
 * Absent, and Absent entries are dropped when the variables are written. toMap is what the
 * RequestAds and RequestAdList operations send.
 */
package ads.model

import com.apollographql.apollo3.api.Optional

/**
 * adType carries the unit id the ad is requested for.
 */
data class AdRequest(
    val companyId: String,
    val adType: Optional<String?> = Optional.Absent,
    val country: Optional<String?> = Optional.Absent,
    val language: Optional<String?> = Optional.Absent,
    val timeZoneId: Optional<String?> = Optional.Absent,
    val deviceName: Optional<String?> = Optional.Absent,
    val osVersion: Optional<String?> = Optional.Absent,
    val scope: Optional<Boolean?> = Optional.Absent,
    val appVersion: Optional<String?> = Optional.Absent,
    val geo: Optional<GeoPoint?> = Optional.Absent,
    val advertisingId: Optional<String?> = Optional.Absent,
    val isPortrait: Optional<Boolean?> = Optional.Absent,
    val requestTime: Optional<Long?> = Optional.Absent
) {
    /**
     * Only geo is unwrapped here. A Present point becomes its own map, while an Absent geo becomes
     * null, not Absent, so the "geo" key is sent as null instead of being omitted.
     */
    fun toMap(): Map<String, Any?> = mapOf(
        "companyId" to companyId, "adType" to adType, "country" to country, "language" to language,
        "timeZoneId" to timeZoneId, "deviceName" to deviceName, "osVersion" to osVersion, "scope" to scope,
        "appVersion" to appVersion, "geo" to geo.getOrNull()?.toMap(), "advertisingId" to advertisingId,
        "isPortrait" to isPortrait, "requestTime" to requestTime
    )
}
