/*
 * Picks which bezel LED a LedAutomaticBlinkParameter blinks.
 */
package com.starmicronics.stario10.starxpandcommand.bezel

/**
 * Bezel LED.
 */
enum class LedType {
    Holding,
    Error,
    Idle
}
