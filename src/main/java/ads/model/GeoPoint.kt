/*
 * Holds the coordinates of an ad request; a field left Absent is dropped from the map that is
 * sent.
 */
package ads.model

import com.apollographql.apollo3.api.Optional

data class GeoPoint(
    val lat: Optional<Double?> = Optional.Absent,
    val lon: Optional<Double?> = Optional.Absent
) {
    fun toMap(): Map<String, Any?> = mapOf("lat" to lat, "lon" to lon)
}
