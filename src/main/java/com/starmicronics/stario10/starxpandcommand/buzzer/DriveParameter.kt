package com.starmicronics.stario10.starxpandcommand.buzzer

/**
 * Drives the buzzer on a channel: repeat times, on and off time in ms each.
 */
class DriveParameter(val channel: Channel, val repeat: Int, val onTime: Int, val offTime: Int)
