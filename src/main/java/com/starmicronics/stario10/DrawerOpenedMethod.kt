package com.starmicronics.stario10

/**
 * How the cash drawer was opened.
 */
enum class DrawerOpenedMethod {
    /**
     * The two values tell apart a drawer opened by a command from one opened by hand.
     */
    ByCommand,
    ByHand
}
