package com.starmicronics.stario10

/**
 * Outcome of writing a StarConfiguration: applied at once, or accepted and applied later.
 */
enum class StarConfigurationSetResult {
    /**
     * Declaration order gives Applied ordinal 0 and Accepted ordinal 1.
     */
    Applied,
    Accepted
}
