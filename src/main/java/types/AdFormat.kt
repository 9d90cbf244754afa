package types

/**
 * Ordinals are the format ids the server sends: 1 banner, 2 interstitial, 3 rewarded, 4 native.
 */
enum class AdFormat {
    NULL,
    BANNER,
    INTERSTITIAL,
    REWARDED,
    NATIVE
}
