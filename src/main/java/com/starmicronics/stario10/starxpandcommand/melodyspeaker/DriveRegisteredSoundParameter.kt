package com.starmicronics.stario10.starxpandcommand.melodyspeaker

/**
 * Plays a sound registered in the speaker, by area and number, at the given volume.
 */
class DriveRegisteredSoundParameter(val area: SoundStorageArea, val number: Int, val volume: Int)
