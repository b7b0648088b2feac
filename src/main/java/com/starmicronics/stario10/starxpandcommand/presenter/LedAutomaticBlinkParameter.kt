package com.starmicronics.stario10.starxpandcommand.presenter

/**
 * How a presenter LED blinks: on and off time in ms.
 */
class LedAutomaticBlinkParameter(val type: LedType, val onTime: Int, val offTime: Int)
