/*
 * Event kinds that ViewState.onEvent reports, from validity checks to close.
 */
package types

enum class AdType {
    VALID,
    INVALID,
    AD_TRY,
    AD_IMPR,
    AD_CLICK,
    OPEN,
    OPEN_INVALID,
    CLOSE
}
