/*
 * Names the presenter LEDs that LedAutomaticBlinkParameter can set blinking.
 */
package com.starmicronics.stario10.starxpandcommand.presenter

/**
 * Presenter LED.
 */
enum class LedType {
    Holding,
    Error,
    Idle
}
