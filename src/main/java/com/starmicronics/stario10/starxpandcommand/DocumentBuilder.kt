package com.starmicronics.stario10.starxpandcommand

import android.util.Base64
import com.starmicronics.stario10.internal.starxpandcommand.StarXpandCommandParameterBuilder
import com.starmicronics.stario10.internal.starxpandcommand.ValueFormatter
import com.starmicronics.stario10.starxpandcommand.printer.BlackMarkParameter
import com.starmicronics.stario10.starxpandcommand.printer.HoldPrintParameter
import com.starmicronics.stario10.starxpandcommand.printer.LabelParameter
import com.starmicronics.stario10.starxpandcommand.printer.PrinterParameter

/**
 * [StarXpandCommand.DocumentBuilder] is a class used to create document.
 *
 * @see [StarXpandCommand.DocumentBuilder.addBuzzer]
 * @see [StarXpandCommand.DocumentBuilder.addDisplay]
 * @see [StarXpandCommand.DocumentBuilder.addDrawer]
 * @see [StarXpandCommand.DocumentBuilder.addMelodySpeaker]
 * @see [StarXpandCommand.DocumentBuilder.addPrinter]
 * @see [StarXpandCommand.DocumentBuilder.addRaw]
 * @see [StarXpandCommand.DocumentBuilder.settingBlackMark]
 * @see [StarXpandCommand.DocumentBuilder.settingHoldPrint]
 * @see [StarXpandCommand.DocumentBuilder.settingLabel]
 * @see [StarXpandCommand.DocumentBuilder.settingPrintableArea]
 * @see [StarXpandCommand.DocumentBuilder.settingTopMargin]
 */
class DocumentBuilder {
    /**
     * Count of setting entries already placed at the front of "contents". Each setting call
     * inserts at this index and then increments it, so settings stay together ahead of every
     * device entry, kept in the order they were called. Add calls never change it, so an add
     * before a setting is still pushed behind that setting.
     */
    private var topContentsIndex: Int = 0

    /**
     * The map keeps insertion order, so "category" is emitted before "contents". The contents list
     * only ever grows, since no method removes an entry.
     */
    internal val parameters: LinkedHashMap<String, Any> = linkedMapOf(
        "category" to "Document",
        "contents" to arrayListOf<LinkedHashMap<String, Any>>()
    )

    /**
     * It is used to add contents to set the beeping action of the buzzer.
     *
     * @param builder The property is a list of driving actions of the buzzer. For more information, see [BuzzerBuilder].
     * @return It returns the [StarXpandCommand.DocumentBuilder] itself since the return type is [StarXpandCommand.DocumentBuilder].
     * @throws [RuntimeException] If the mandatory argument is not set, it will be thrown.
     */
    fun addBuzzer(builder: BuzzerBuilder) = apply {
        (parameters["contents"] as MutableList<Map<String, Any>>).add(builder.parameters.toMap())
    }

    /**
     * It is used to add contents to set the control of the display.
     *
     * @param builder The property is a list of control actions of the display. For more information, see [DisplayBuilder].
     * @return It returns the [StarXpandCommand.DocumentBuilder] itself since the return type is [StarXpandCommand.DocumentBuilder].
     * @throws [RuntimeException] If the mandatory argument is not set, it will be thrown.
     */
    fun addDisplay(builder: DisplayBuilder) = apply {
        (parameters["contents"] as MutableList<Map<String, Any>>).add(builder.parameters.toMap())
    }

    /**
     * It is used to add contents to set the control of the drawer.
     *
     * @param builder The property is a list of drawer operations. For more information, see [DrawerBuilder].
     * @return It returns the [StarXpandCommand.DocumentBuilder] itself since the return type is [StarXpandCommand.DocumentBuilder].
     * @throws [RuntimeException] If the mandatory argument is not set, it will be thrown.
     */
    fun addDrawer(builder: DrawerBuilder) = apply {
        (parameters["contents"] as MutableList<Map<String, Any>>).add(builder.parameters.toMap())
    }

    /**
     * It is used to add contents to set the control of the melody speaker.
     *
     * @param builder The property is a list of the speaker operation. For more information, see [MelodySpeakerBuilder].
     * @return It returns the [StarXpandCommand.DocumentBuilder] itself since the return type is [StarXpandCommand.DocumentBuilder].
     * @throws [RuntimeException] If the mandatory argument is not set, it will be thrown.
     */
    fun addMelodySpeaker(builder: MelodySpeakerBuilder) = apply {
        (parameters["contents"] as MutableList<Map<String, Any>>).add(builder.parameters.toMap())
    }

    /**
     * It is used to add contents to set the control of the printer.
     *
     * @param builder The property is a list of the printer operation. For more information, see [PrinterBuilder].
     * @return It returns the [StarXpandCommand.DocumentBuilder] itself since the return type is [StarXpandCommand.DocumentBuilder].
     * @throws [RuntimeException] If the mandatory argument is not set, it will be thrown.
     */
    fun addPrinter(builder: PrinterBuilder) = apply {
        // The template extension is written into the printer builder's own map before the snapshot
        // is taken. Calling this twice with the same builder applies the extension again to that
        // same map.
        builder.parameter?.let { StarXpandCommandParameterBuilder.addTemplateExtension(builder.parameters, it) }
        (parameters["contents"] as MutableList<Map<String, Any>>).add(builder.parameters.toMap())
    }

    /**
     * It is used to send raw data to the printer as is.
     *
     * @param content The property is Raw data to be output as is to the printer.
     * @return It returns the [StarXpandCommand.DocumentBuilder] itself since the return type is [StarXpandCommand.DocumentBuilder].
     * @throws [RuntimeException] If the mandatory argument is not set, it will be thrown.
     */
    fun addRaw(content: List<Byte>) = apply {
        (parameters["contents"] as MutableList<Map<String, Any>>).add(linkedMapOf(
            "method" to "Raw.Send",
            "parameter" to linkedMapOf(
                "content" to Base64.encodeToString(content.toByteArray(), Base64.NO_WRAP)
            )
        ))
    }

    /**
     * Set the black mark action to be executed before the printing
     * @param parameter The property is the parameter to control the black mark printing. For more information, see [BlackMarkParameter].
     * @return It returns the [StarXpandCommand.DocumentBuilder] itself since the return type is [StarXpandCommand.DocumentBuilder].
     * @throws [RuntimeException] If the mandatory argument is not set, it will be thrown.
     */
    fun settingBlackMark(
        parameter: BlackMarkParameter
    ) = apply {
        (parameters["contents"] as MutableList<Map<String, Any>>).add(
            topContentsIndex,
            linkedMapOf(
                "method" to "Setting.BlackMark",
                "parameter" to linkedMapOf(
                    "enable" to parameter.enable,
                    "position" to ValueFormatter.blackMarkPositionToString(parameter.position)
                )
            )
        )
        // Without this increment, the next setting would be inserted ahead of this one. For
        // example, calling settingBlackMark and then settingLabel would list Label first. With the
        // increment the order is BlackMark, Label, then the device entries.
        topContentsIndex++
    }

    /**
     * Set printing to be withheld and issued at once immediately before cutting.
     *
     *  @param parameter The property is the parameter to control the hold print. For more information, see [HoldPrintParameter].
     * @return It returns the [StarXpandCommand.DocumentBuilder] itself since the return type is [StarXpandCommand.DocumentBuilder].
     * @throws [RuntimeException] If the mandatory argument is not set, it will be thrown.
     */
    fun settingHoldPrint(
        parameter: HoldPrintParameter
    ) = apply {
        (parameters["contents"] as MutableList<Map<String, Any>>).add(
            topContentsIndex,
            linkedMapOf(
                "method" to "Setting.HoldPrint",
                "parameter" to linkedMapOf(
                    "enable" to parameter.enable
                )
            )
        )
        // This keeps the call order among setting entries. A later setting lands after this one
        // but still before any device content.
        topContentsIndex++
    }

    /**
     * Set the label action mode.
     *
     * @param parameter The property is the parameter to set the label mode. For more information, see [LabelParameter].
     * @return It returns the [StarXpandCommand.DocumentBuilder] itself since the return type is [StarXpandCommand.DocumentBuilder].
     * @throws [RuntimeException] If the mandatory argument is not set, it will be thrown.
     */
    fun settingLabel(
        parameter: LabelParameter
    ) = apply {
        (parameters["contents"] as MutableList<Map<String, Any>>).add(
            topContentsIndex,
            linkedMapOf(
                "method" to "Setting.Label",
                "parameter" to linkedMapOf(
                    "enable" to parameter.enable
                )
            )
        )
        // Inserting at the shared index and then advancing it places label mode with the other
        // settings, ahead of anything added so far.
        topContentsIndex++
    }

    /**
     * Sets the printable area.
     *
     * @param width The property is the width of the printable area, in mm. (1/8 mm is default unit)
     * @return It returns the [StarXpandCommand.DocumentBuilder] itself since the return type is [StarXpandCommand.DocumentBuilder].
     * @throws [RuntimeException] If the mandatory argument is not set, it will be thrown.
     */
    fun settingPrintableArea(
        width: Double
    ) = apply {
        (parameters["contents"] as MutableList<Map<String, Any>>).add(
            topContentsIndex,
            linkedMapOf(
                "method" to "Setting.PrintableArea",
                "parameter" to linkedMapOf(
                    "width" to width
                )
            )
        )
        // Advances past the entry just inserted. The width is stored as given, with no conversion
        // or range check here.
        topContentsIndex++
    }

    /**
     * Sets the top margin size.
     *
     * @param height The property is the height of the top margin, in mm. (1/8 mm is default unit)
     * @return It returns the [StarXpandCommand.DocumentBuilder] itself since the return type is [StarXpandCommand.DocumentBuilder].
     * @throws [RuntimeException] If the mandatory argument is not set, it will be thrown.
     */
    fun settingTopMargin(
        height: Double
    ) = apply {
        (parameters["contents"] as MutableList<Map<String, Any>>).add(
            topContentsIndex,
            linkedMapOf(
                "method" to "Setting.TopMargin",
                "parameter" to linkedMapOf(
                    "height" to height
                )
            )
        )
        // Advances past the entry just inserted. The height is stored as given, with no conversion
        // or range check here.
        topContentsIndex++
    }
}
