package com.starmicronics.stario10

/**
 * Every callback has an empty default body, so a subclass overrides only the events it needs and
 * the rest are silently ignored.
 */
abstract class FirmwareUpdateDelegate {

        /**
     * This function is called, when firmware update progress step has changed.
     *
     * @param step Firmware update progress step
     */
    open fun onFirmwareUpdateProgress(step: FirmwareUpdateStep) {}

    /**
     * This function is called, when firmware update has finished transmitting firmware file.
     * This is a time when a caregiver should :
     * - Show "Firmware Update Complete" screen.
     */
    open fun onFirmwareUpdateTransmitComplete() {}

    /**
     * This function is called, when an error occurred during firmware update.
     * This is a time when a caregiver should :
     * - Show error handling screen.
     *
     * @param e StarIO10 SDK error object
     */
    open fun onFirmwareUpdateError(e: StarIO10Exception) {}
}
