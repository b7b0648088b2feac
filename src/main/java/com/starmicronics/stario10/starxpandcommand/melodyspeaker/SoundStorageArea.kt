package com.starmicronics.stario10.starxpandcommand.melodyspeaker

/**
 * Storage area of a registered sound.
 */
enum class SoundStorageArea {
    /**
     * Together with number, this names one registered sound.
     */
    Area1,
    Area2
}
