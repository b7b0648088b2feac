package com.starmicronics.stario10.starxpandcommand.presenter

/**
 * Presenter mode: loop, hold and retract of the paper, and the hold time in ms.
 */
class ModeParameter(val loop: Boolean, val hold: Boolean, val retract: Boolean, val holdTime: Int)
