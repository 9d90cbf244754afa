package model

/**
 * One ad as the server answers it. url holds the ad's markup and status its format id
 * (types.AdFormat ordinal).
 */
data class AdData(
    val adId: String?,
    val url: String?,
    val status: Int?,
    val landingUrl: String?,
    val iconUrl: String?,
    val profile: Profile?
) {
    data class Profile(val logoUrl: String, val linkUrl: String)
}
