package com.starmicronics.stario10.starxpandcommand.printer

/**
 * Print direction inside a page-mode area.
 */
enum class PageModePrintDirection {
    /**
     * Listed alphabetically, not in order of rotation.
     */
    BottomToTop,
    LeftToRight,
    RightToLeft,
    TopToBottom
}
