package com.starmicronics.stario10.starxpandcommand

import com.starmicronics.stario10.internal.starxpandcommand.ValueFormatter
import com.starmicronics.stario10.starxpandcommand.presenter.LedAutomaticBlinkParameter
import com.starmicronics.stario10.starxpandcommand.presenter.ModeParameter

/**
 * [StarXpandCommand.PresenterSettingBuilder] is a class used to create presenter setting.
 *
 * @see [StarXpandCommand.PresenterSettingBuilder.settingLedAutomaticBlink]
 * @see [StarXpandCommand.PresenterSettingBuilder.settingMode]
 */
class PresenterSettingBuilder {
    /**
     * Presenter settings are appended in call order. Unlike the document settings, nothing here is
     * moved to the front.
     */
    internal val parameters: LinkedHashMap<String, Any> = linkedMapOf(
        "category" to "Presenter",
        "contents" to arrayListOf<LinkedHashMap<String, Any>>()
    )

    /**
     * Set how the Presenter LED blinks automatically.
     *
     * @param parameter The property is the parameter to set the automatic blink. For more information, see [LedAutomaticBlinkParameter].
     * @return It returns the [StarXpandCommand.PresenterSettingBuilder] itself since the return type is [StarXpandCommand.PresenterSettingBuilder].
     * @throws [RuntimeException] If the mandatory argument is not set, it will be thrown.
     */
    fun settingLedAutomaticBlink(
        parameter: LedAutomaticBlinkParameter
    ) = apply {
        (parameters["contents"] as MutableList<Map<String, Any>>).add(linkedMapOf(
            "method" to "Led.AutomaticBlink",
            "parameter" to linkedMapOf(
                "type" to ValueFormatter.presenterLedTypeToString(parameter.type),
                "on_time" to parameter.onTime,
                "off_time" to parameter.offTime
            )
        ))
    }

    /**
     * Set the opening mode.
     *
     * @param parameter The property is the parameter to set the Mode. For more information, see [ModeParameter].
     * @return It returns the [StarXpandCommand.PresenterSettingBuilder] itself since the return type is [StarXpandCommand.PresenterSettingBuilder].
     * @throws [RuntimeException] If the mandatory argument is not set, it will be thrown.
     */
    fun settingMode(parameter: ModeParameter) = apply {
        (parameters["contents"] as MutableList<Map<String, Any>>).add(linkedMapOf(
            "method" to "Mode",
            "parameter" to linkedMapOf(
                "loop" to parameter.loop,
                "hold" to parameter.hold,
                "retract" to parameter.retract,
                "hold_time" to parameter.holdTime
            )
        ))
    }
}
