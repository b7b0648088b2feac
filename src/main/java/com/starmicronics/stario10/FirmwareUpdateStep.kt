package com.starmicronics.stario10

/**
 * Progress step of a firmware update, in the order they happen.
 */
enum class FirmwareUpdateStep {
    /**
     * Keep this declaration order, because ordinal and compareTo follow it.
     */
    Downloading,
    Transmitting
}
