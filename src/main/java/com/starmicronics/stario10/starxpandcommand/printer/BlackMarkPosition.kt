package com.starmicronics.stario10.starxpandcommand.printer

/**
 * Side of the paper that carries the black mark.
 */
enum class BlackMarkPosition {
    Front,
    Back
}
