package model

/**
 * Where a popup ad stands: docked at the bottom, or centred on the screen.
 */
enum class PopupPlacement {
    POPUP_BOTTOM,
    POPUP_CENTER
}
