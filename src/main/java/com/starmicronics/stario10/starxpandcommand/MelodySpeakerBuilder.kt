package com.starmicronics.stario10.starxpandcommand

import android.util.Base64
import com.starmicronics.stario10.internal.starxpandcommand.ValueFormatter
import com.starmicronics.stario10.starxpandcommand.melodyspeaker.DriveOneTimeSoundParameter
import com.starmicronics.stario10.starxpandcommand.melodyspeaker.DriveRegisteredSoundParameter

/**
 * [StarXpandCommand.MelodySpeakerBuilder] is a class used to create melody speaker.
 *
 * @see [StarXpandCommand.MelodySpeakerBuilder.actionDriveOneTimeSound]
 * @see [StarXpandCommand.MelodySpeakerBuilder.actionDriveRegisteredSound]
 */
class MelodySpeakerBuilder {
    /**
     * Melody speaker actions are appended in call order. Each action is one entry in "contents".
     */
    internal val parameters: LinkedHashMap<String, Any> =
        linkedMapOf("category" to "MelodySpeaker", "contents" to arrayListOf<LinkedHashMap<String, Any>>())

    /**
     * Reproduces an audio file.
     *
     * @param parameter The property is the parameter to drive the one-time sound. For more information, see [DriveOneTimeSoundParameter].
     * @return It returns the [StarXpandCommand.MelodySpeakerBuilder] itself since the return type is [StarXpandCommand.MelodySpeakerBuilder].
     * @throws [RuntimeException] If the mandatory argument is not set, it will be thrown.
     */
    fun actionDriveOneTimeSound(parameter: DriveOneTimeSoundParameter) = apply {
        (parameters["contents"] as MutableList<Map<String, Any>>).add(
            linkedMapOf(
                "method" to "Action.Drive.OneTimeSound",
                "parameter" to linkedMapOf(
                    "source" to Base64.encodeToString(parameter.source, Base64.NO_WRAP),
                    "volume" to parameter.volume
                )
            )
        )
    }

    /**
     * Reproduces a registered audio file.
     *
     * @param parameter The property is the parameter to drive the registered sound. For more information, see [DriveRegisteredSoundParameter].
     * @return It returns the [StarXpandCommand.MelodySpeakerBuilder] itself since the return type is [StarXpandCommand.MelodySpeakerBuilder].
     * @throws [RuntimeException] If the mandatory argument is not set, it will be thrown.
     */
    fun actionDriveRegisteredSound(parameter: DriveRegisteredSoundParameter) = apply {
        (parameters["contents"] as MutableList<Map<String, Any>>).add(
            linkedMapOf(
                "method" to "Action.Drive.RegisteredSound",
                "parameter" to linkedMapOf(
                    "area" to ValueFormatter.soundStorageAreaToString(parameter.area),
                    "number" to parameter.number,
                    "volume" to parameter.volume
                )
            )
        )
    }
}
