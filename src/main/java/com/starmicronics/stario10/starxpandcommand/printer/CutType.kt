package com.starmicronics.stario10.starxpandcommand.printer

/**
 * Kind of paper cut.
 */
enum class CutType {
    /**
     * Partial leaves a small strip uncut, unlike Full.
     */
    Full,
    Partial,
    FullDirect,
    PartialDirect,
    TearOff
}
