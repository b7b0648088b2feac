package com.starmicronics.stario10.starxpandcommand

import com.starmicronics.stario10.internal.starxpandcommand.StarXpandCommandParameterBuilder
import com.starmicronics.stario10.starxpandcommand.printer.AmbiguousCharacterWidthType
import com.starmicronics.stario10.starxpandcommand.printer.BarcodeParameter
import com.starmicronics.stario10.starxpandcommand.printer.BaseMagnificationParameter
import com.starmicronics.stario10.starxpandcommand.printer.CharacterEncodingType
import com.starmicronics.stario10.starxpandcommand.printer.CjkCharacterType
import com.starmicronics.stario10.starxpandcommand.printer.FontType
import com.starmicronics.stario10.starxpandcommand.printer.InternationalCharacterType
import com.starmicronics.stario10.starxpandcommand.printer.PageModeAreaParameter
import com.starmicronics.stario10.starxpandcommand.printer.PageModeImageParameter
import com.starmicronics.stario10.starxpandcommand.printer.PageModeParameter
import com.starmicronics.stario10.starxpandcommand.printer.PageModePrintDirection
import com.starmicronics.stario10.starxpandcommand.printer.PageModeRectangleParameter
import com.starmicronics.stario10.starxpandcommand.printer.PageModeRuledLineParameter
import com.starmicronics.stario10.starxpandcommand.printer.Pdf417Parameter
import com.starmicronics.stario10.starxpandcommand.printer.QRCodeParameter
import com.starmicronics.stario10.starxpandcommand.printer.TextParameter

/**
 * [StarXpandCommand.PageModeBuilder] is a class used to create page mode data.
 *
 * @see [StarXpandCommand.PageModeBuilder.actionPrintBarcode]
 * @see [StarXpandCommand.PageModeBuilder.actionPrintImage]
 * @see [StarXpandCommand.PageModeBuilder.actionPrintPdf417]
 * @see [StarXpandCommand.PageModeBuilder.actionPrintQRCode]
 * @see [StarXpandCommand.PageModeBuilder.actionPrintRectangle]
 * @see [StarXpandCommand.PageModeBuilder.actionPrintRuledLine]
 * @see [StarXpandCommand.PageModeBuilder.actionPrintText]
 * @see [StarXpandCommand.PageModeBuilder.add]
 * @see [StarXpandCommand.PageModeBuilder.addPageMode]
 * @see [StarXpandCommand.PageModeBuilder.styleAmbiguousCharacterWidthType]
 * @see [StarXpandCommand.PageModeBuilder.styleBaseMagnification]
 * @see [StarXpandCommand.PageModeBuilder.styleBold]
 * @see [StarXpandCommand.PageModeBuilder.styleCharacterSpace]
 * @see [StarXpandCommand.PageModeBuilder.styleCjkCharacterPriority]
 * @see [StarXpandCommand.PageModeBuilder.styleFont]
 * @see [StarXpandCommand.PageModeBuilder.styleHorizontalPositionBy]
 * @see [StarXpandCommand.PageModeBuilder.styleHorizontalPositionTo]
 * @see [StarXpandCommand.PageModeBuilder.styleHorizontalTabPositions]
 * @see [StarXpandCommand.PageModeBuilder.styleInternationalCharacter]
 * @see [StarXpandCommand.PageModeBuilder.styleInvert]
 * @see [StarXpandCommand.PageModeBuilder.styleLineSpace]
 * @see [StarXpandCommand.PageModeBuilder.styleMagnification]
 * @see [StarXpandCommand.PageModeBuilder.stylePrintDirection]
 * @see [StarXpandCommand.PageModeBuilder.styleSecondPriorityCharacterEncoding]
 * @see [StarXpandCommand.PageModeBuilder.styleUnderLine]
 * @see [StarXpandCommand.PageModeBuilder.styleVerticalPositionBy]
 * @see [StarXpandCommand.PageModeBuilder.styleVerticalPositionTo]
 */
class PageModeBuilder {
    /**
     * This is set only by the secondary constructor. When it is present, it is merged into this
     * builder's map when the builder is nested through add or addPageMode.
     */
    internal var parameter: PageModeParameter? = null
    /**
     * Separate lists are kept for area or page settings in "parameters" and for drawing steps in
     * "contents". The helper functions decide which list each call goes to.
     */
    internal val parameters: LinkedHashMap<String, Any> = linkedMapOf(
        "category" to "PageMode",
        "parameters" to arrayListOf<LinkedHashMap<String, Any>>(),
        "contents" to arrayListOf<LinkedHashMap<String, Any>>()
    )

    /**
     * The no-argument form leaves the parameter null, so nesting adds no page mode parameter
     * entry.
     */
    constructor()

    /**
     * Creates a builder with the given page mode parameter.
     *
     * @param parameter The property is the page mode parameter. For more information, see [PageModeParameter].
     */
    constructor(parameter: PageModeParameter) : this() {
        // The parameter is only stored here. It is not written into the map until a parent builder
        // nests this one.
        this.parameter = parameter
    }

    /**
     * Print a barcode.
     *
     * @param parameter The property is the parameter to print a barcode. For more information, see [BarcodeParameter].
     * @return It returns the [StarXpandCommand.PageModeBuilder] itself since the return type is [StarXpandCommand.PageModeBuilder].
     * @throws [RuntimeException] If the mandatory argument is not set, it will be thrown.
     */
    fun actionPrintBarcode(parameter: BarcodeParameter) = this.apply {
        // This and the other action and style calls hand the map to the shared helper. Each call
        // adds one step, so output order follows call order.
        StarXpandCommandParameterBuilder.addBarcode(parameters, parameter)
    }

    /**
     * Print an image.
     *
     * @param parameter The property is the parameter to print a page mode image. For more information, see [PageModeImageParameter].
     * @return It returns the [StarXpandCommand.PageModeBuilder] itself since the return type is [StarXpandCommand.PageModeBuilder].
     * @throws [RuntimeException] If the mandatory argument is not set, it will be thrown.
     */
    fun actionPrintImage(parameter: PageModeImageParameter) = this.apply {
        // The image entry is built by the shared helper into this builder's map.
        StarXpandCommandParameterBuilder.addPageModeImage(parameters, parameter)
    }

    /**
     * Print a PDF417 barcode.
     *
     * @param parameter The property is the parameter to print a PDF417 barcode. For more information, see [Pdf417Parameter].
     * @return It returns the [StarXpandCommand.PageModeBuilder] itself since the return type is [StarXpandCommand.PageModeBuilder].
     * @throws [RuntimeException] If the mandatory argument is not set, it will be thrown.
     */
    fun actionPrintPdf417(parameter: Pdf417Parameter) = this.apply {
        // The PDF417 entry is built by the shared helper into this builder's map.
        StarXpandCommandParameterBuilder.addPdf417(parameters, parameter)
    }

    /**
     * Print a QR code.
     *
     * @param parameter The property is the parameter to print a QR code. For more information, see [QRCodeParameter].
     * @return It returns the [StarXpandCommand.PageModeBuilder] itself since the return type is [StarXpandCommand.PageModeBuilder].
     * @throws [RuntimeException] If the mandatory argument is not set, it will be thrown.
     */
    fun actionPrintQRCode(parameter: QRCodeParameter) = this.apply {
        // The QR code entry is built by the shared helper into this builder's map.
        StarXpandCommandParameterBuilder.addQrCode(parameters, parameter)
    }

    /**
     * Print a rectangle.
     *
     * @param parameter The property is the parameter to print a rectangle. For more information, see [PageModeRectangleParameter].
     * @return It returns the [StarXpandCommand.PageModeBuilder] itself since the return type is [StarXpandCommand.PageModeBuilder].
     * @throws [RuntimeException] If the mandatory argument is not set, it will be thrown.
     */
    fun actionPrintRectangle(parameter: PageModeRectangleParameter) = this.apply {
        // The rectangle entry is built by the shared helper into this builder's map.
        StarXpandCommandParameterBuilder.addPageModeRectangle(parameters, parameter)
    }

    /**
     * Print a ruled line.
     *
     * @param parameter The property is the parameter to print a ruled line. For more information, see [PageModeRuledLineParameter].
     * @return It returns the [StarXpandCommand.PageModeBuilder] itself since the return type is [StarXpandCommand.PageModeBuilder].
     * @throws [RuntimeException] If the mandatory argument is not set, it will be thrown.
     */
    fun actionPrintRuledLine(parameter: PageModeRuledLineParameter) = this.apply {
        // The ruled line entry is built by the shared helper into this builder's map.
        StarXpandCommandParameterBuilder.addPageModeRuledLine(parameters, parameter)
    }

    /**
     * Print a text.
     *
     * @param content The property is text string to print.
     * @param parameter The property is the parameter to print a text. For more information, see [TextParameter].
     * @return It returns the [StarXpandCommand.PageModeBuilder] itself since the return type is [StarXpandCommand.PageModeBuilder].
     * @throws [RuntimeException] If the mandatory argument is not set, it will be thrown.
     */
    fun actionPrintText(content: String, parameter: TextParameter? = null) = this.apply {
        // A null parameter is passed through, so the helper decides what happens with no text
        // options.
        StarXpandCommandParameterBuilder.addText(parameters, content, parameter)
    }

    /**
     * Add a content which has other setting of page mode area parameter.
     *
     * @param builder The property is the page mode builder.
     * @return It returns the [StarXpandCommand.PageModeBuilder] itself since the return type is [StarXpandCommand.PageModeBuilder].
     */
    fun add(builder: PageModeBuilder) = this.apply {
        // The child's stored parameter is written into the child's own map before the snapshot.
        // Adding the same child twice writes it a second time.
        builder.parameter?.let { StarXpandCommandParameterBuilder.addTemplateExtension(builder.parameters, it) }
        (parameters["contents"] as MutableList<Map<String, Any>>).add(builder.parameters.toMap())
    }

    /**
     * Add a page mode area.
     *
     * @param parameter The property is the parameter to set page mode area. For more information, see [PageModeAreaParameter].
     * @param builder The property is the page mode builder.
     * @return It returns the [StarXpandCommand.PageModeBuilder] itself since the return type is [StarXpandCommand.PageModeBuilder].
     */
    fun addPageMode(parameter: PageModeAreaParameter, builder: PageModeBuilder) = this.apply {
        // The area is written into the child's map first, then its own parameter. The snapshot
        // taken afterwards contains both. Both writes change the child builder, so reusing it
        // would repeat them.
        StarXpandCommandParameterBuilder.addPageModeArea(builder.parameters, parameter)
        // This runs after the area so that, within the child map, the area entry comes before the
        // page mode parameter.
        builder.parameter?.let { StarXpandCommandParameterBuilder.addTemplateExtension(builder.parameters, it) }
        (parameters["contents"] as MutableList<Map<String, Any>>).add(builder.parameters.toMap())
    }

    /**
     * Set the width settings of ambiguous characters.
     *
     * @param type The property is the width settings of ambiguous characters. For more information, see [AmbiguousCharacterWidthType].
     * @return It returns the [StarXpandCommand.PageModeBuilder] itself since the return type is [StarXpandCommand.PageModeBuilder].
     * @throws [RuntimeException] If the mandatory argument is not set, it will be thrown.
     */
    fun styleAmbiguousCharacterWidthType(type: AmbiguousCharacterWidthType) = apply {
        // Style calls only affect steps added after them, because every entry lands in the same
        // ordered contents.
        StarXpandCommandParameterBuilder.addAmbiguousCharacterWidthType(parameters, type)
    }

    /**
     * Set the base of text magnification.
     *
     * @param parameter The property is the parameter to set the base of text magnification. For more information, see [BaseMagnificationParameter].
     * @return It returns the [StarXpandCommand.PageModeBuilder] itself since the return type is [StarXpandCommand.PageModeBuilder].
     * @throws [RuntimeException] If the mandatory argument is not set, it will be thrown.
     */
    fun styleBaseMagnification(parameter: BaseMagnificationParameter) = apply {
        // Added in call order alongside the other steps.
        StarXpandCommandParameterBuilder.addBaseMagnification(parameters, parameter)
    }

    /**
     * Specify the action of making text bold.
     *
     * @param enable The property is true to set Bold, false to reset Bold.
     * @return It returns the [StarXpandCommand.PageModeBuilder] itself since the return type is [StarXpandCommand.PageModeBuilder].
     * @throws [RuntimeException] If the mandatory argument is not set, it will be thrown.
     */
    fun styleBold(enable: Boolean) = apply {
        // A false value is recorded as an explicit reset, not left out.
        StarXpandCommandParameterBuilder.addBold(parameters, enable)
    }

    /**
     * Set the character space.
     *
     * @param width It is the width to set characters space, in mm. (1/8 mm is default unit)
     * @return It returns the [StarXpandCommand.PageModeBuilder] itself since the return type is [StarXpandCommand.PageModeBuilder].
     * @throws [RuntimeException] If the mandatory argument is not set, it will be thrown.
     */
    fun styleCharacterSpace(width: Double) = apply {
        // The width is passed in millimetres. Any conversion is left to the helper.
        StarXpandCommandParameterBuilder.addCharacterSpace(parameters, width)
    }

    /**
     * Set the CJK character priority.
     *
     * @param types It is a list of types which might be used to CJK characters printing. For more information, see [CjkCharacterType].
     * @return It returns the [StarXpandCommand.PageModeBuilder] itself since the return type is [StarXpandCommand.PageModeBuilder].
     * @throws [RuntimeException] If the mandatory argument is not set, it will be thrown.
     */
    fun styleCjkCharacterPriority(types: List<CjkCharacterType>) = apply {
        // The order of the list is kept, since it expresses priority.
        StarXpandCommandParameterBuilder.addCjkCharacterPriority(parameters, types)
    }

    /**
     * Set the font type.
     *
     * @param type The property is the font type. For more information, see [FontType].
     * @return It returns the [StarXpandCommand.PageModeBuilder] itself since the return type is [StarXpandCommand.PageModeBuilder].
     * @throws [RuntimeException] If the mandatory argument is not set, it will be thrown.
     */
    fun styleFont(type: FontType) = apply {
        // Added in call order alongside the other steps.
        StarXpandCommandParameterBuilder.addFont(parameters, type)
    }

    /**
     * Set the horizontal position in page mode by relative position which unit is 0.125 mm.
     *
     * @param position The property is a value to adjust the horizontal position by relative position, in mm. (1/8 mm is default unit)
     * @return It returns the [StarXpandCommand.PageModeBuilder] itself since the return type is [StarXpandCommand.PageModeBuilder].
     * @throws [RuntimeException] If the mandatory argument is not set, it will be thrown.
     */
    fun styleHorizontalPositionBy(position: Double) = apply {
        // This is relative, so repeated calls add up on the device. For example, 2.0 twice moves
        // 4.0 mm.
        StarXpandCommandParameterBuilder.addHorizontalPositionBy(parameters, position)
    }

    /**
     * Set the horizontal position in page mode by absolute position which unit is 0.125 mm.
     *
     * @param position The property is a value to adjust the horizontal position by absolute position, in mm. (1/8 mm is default unit)
     * @return It returns the [StarXpandCommand.PageModeBuilder] itself since the return type is [StarXpandCommand.PageModeBuilder].
     * @throws [RuntimeException] If the mandatory argument is not set, it will be thrown.
     */
    fun styleHorizontalPositionTo(position: Double) = apply {
        // This is absolute, so a later call replaces the effect of earlier positioning.
        StarXpandCommandParameterBuilder.addHorizontalPositionTo(parameters, position)
    }

    /**
     * Set the horizontal position of tabs.
     *
     * @param positions It is a list of tab positions to be set.
     * @return It returns the [StarXpandCommand.PageModeBuilder] itself since the return type is [StarXpandCommand.PageModeBuilder].
     * @throws [RuntimeException] If the mandatory argument is not set, it will be thrown.
     */
    fun styleHorizontalTabPositions(positions: List<Int>) = apply {
        // The list is passed to the helper as given.
        StarXpandCommandParameterBuilder.addHorizontalTabPositions(parameters, positions)
    }

    /**
     * Set the international character.
     *
     * @param type The property is the country types for international characters. For more information, see [InternationalCharacterType].
     * @return It returns the [StarXpandCommand.PageModeBuilder] itself since the return type is [StarXpandCommand.PageModeBuilder].
     * @throws [RuntimeException] If the mandatory argument is not set, it will be thrown.
     */
    fun styleInternationalCharacter(type: InternationalCharacterType) = apply {
        // Added in call order alongside the other steps.
        StarXpandCommandParameterBuilder.addInternationalCharacter(parameters, type)
    }

    /**
     * Set the action of making text white on a black background.
     *
     * @param enable The property is true to set Invert, false to reset Invert.
     * @return It returns the [StarXpandCommand.PageModeBuilder] itself since the return type is [StarXpandCommand.PageModeBuilder].
     * @throws [RuntimeException] If the mandatory argument is not set, it will be thrown.
     */
    fun styleInvert(enable: Boolean) = apply {
        // A false value is recorded as an explicit reset.
        StarXpandCommandParameterBuilder.addInvert(parameters, enable)
    }

    /**
     * Specify line spacing. For all commands after this one, the value specified is line spacing.
     *
     * @param height It is the height of the line space, in mm. (1/8 mm is default unit)
     * @return It returns the [StarXpandCommand.PageModeBuilder] itself since the return type is [StarXpandCommand.PageModeBuilder].
     * @throws [RuntimeException] If the mandatory argument is not set, it will be thrown.
     */
    fun styleLineSpace(height: Double) = apply {
        // This applies to the steps that follow it, as stated above.
        StarXpandCommandParameterBuilder.addLineSpace(parameters, height)
    }

    /**
     * Set the magnification to characters.
     *
     * @param parameter The property is the parameter to set the magnification. For more information, see [MagnificationParameter].
     * @return It returns the [StarXpandCommand.PageModeBuilder] itself since the return type is [StarXpandCommand.PageModeBuilder].
     * @throws [RuntimeException] If the mandatory argument is not set, it will be thrown.
     */
    fun styleMagnification(parameter: MagnificationParameter) = apply {
        // Added in call order alongside the other steps.
        StarXpandCommandParameterBuilder.addMagnification(parameters, parameter)
    }

    /**
     * Set the print direction that determines the starting point.
     *
     * @param direction The property is the print direction. For more information, see [PageModePrintDirection].
     * @return It returns the [StarXpandCommand.PageModeBuilder] itself since the return type is [StarXpandCommand.PageModeBuilder].
     * @throws [RuntimeException] If the mandatory argument is not set, it will be thrown.
     */
    fun stylePrintDirection(direction: PageModePrintDirection) = apply {
        // Added in call order alongside the other steps.
        StarXpandCommandParameterBuilder.addPrintDirection(parameters, direction)
    }

    /**
     * Set the second priority character encoding.
     *
     * @param type The property is the second priority character encoding. For more information, see [CharacterEncodingType].
     * @return It returns the [StarXpandCommand.PageModeBuilder] itself since the return type is [StarXpandCommand.PageModeBuilder].
     * @throws [RuntimeException] If the mandatory argument is not set, it will be thrown.
     */
    fun styleSecondPriorityCharacterEncoding(type: CharacterEncodingType) = apply {
        // Added in call order alongside the other steps.
        StarXpandCommandParameterBuilder.addSecondPriorityCharacterEncoding(parameters, type)
    }

    /**
     * Specify the action of underlining text.
     *
     * @param enable The property is true to set UnderLine, false to reset UnderLine.
     * @return It returns the [StarXpandCommand.PageModeBuilder] itself since the return type is [StarXpandCommand.PageModeBuilder].
     * @throws [RuntimeException] If the mandatory argument is not set, it will be thrown.
     */
    fun styleUnderLine(enable: Boolean) = apply {
        // A false value is recorded as an explicit reset.
        StarXpandCommandParameterBuilder.addUnderLine(parameters, enable)
    }

    /**
     * Set the vertical position in page mode by relative position which unit is 0.125 mm.
     *
     * @param position The property is a value to adjust the vertical position by relative position, in mm. (1/8 mm is default unit)
     * @return It returns the [StarXpandCommand.PageModeBuilder] itself since the return type is [StarXpandCommand.PageModeBuilder].
     * @throws [RuntimeException] If the mandatory argument is not set, it will be thrown.
     */
    fun styleVerticalPositionBy(position: Double) = apply {
        // This is relative and adds up across calls, just like the horizontal form.
        StarXpandCommandParameterBuilder.addVerticalPositionBy(parameters, position)
    }

    /**
     * Set the vertical position in page mode by absolute position which unit is 0.125 mm.
     *
     * @param position The property is a value to adjust the vertical position by absolute position, in mm. (1/8 mm is default unit)
     * @return It returns the [StarXpandCommand.PageModeBuilder] itself since the return type is [StarXpandCommand.PageModeBuilder].
     * @throws [RuntimeException] If the mandatory argument is not set, it will be thrown.
     */
    fun styleVerticalPositionTo(position: Double) = apply {
        // This is absolute within the page mode area.
        StarXpandCommandParameterBuilder.addVerticalPositionTo(parameters, position)
    }
}
