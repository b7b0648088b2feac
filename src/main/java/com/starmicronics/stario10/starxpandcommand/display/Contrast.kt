package com.starmicronics.stario10.starxpandcommand.display

/**
 * Display contrast, relative to the default.
 */
enum class Contrast {
    /**
     * Listed from highest to lowest contrast, with Default in the middle.
     */
    Plus3,
    Plus2,
    Plus1,
    Default,
    Minus1,
    Minus2,
    Minus3
}
