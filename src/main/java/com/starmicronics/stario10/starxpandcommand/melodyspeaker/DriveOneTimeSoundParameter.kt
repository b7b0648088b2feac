package com.starmicronics.stario10.starxpandcommand.melodyspeaker

/**
 * Plays the given sound data once at the given volume.
 */
class DriveOneTimeSoundParameter(val source: ByteArray, val volume: Int)
