/*
 * Collects printer instructions in a nested map. Each action and style method passes the shared
 * parameters map to StarXpandCommandParameterBuilder and returns the same builder, so calls chain
 * in the order made. Child printer or page-mode builders are merged through add and addPageMode.
 * These first finish the child's own map with the page-mode area and any template extension, then
 * append a snapshot of it to this builder's contents list.
 */
package com.starmicronics.stario10.starxpandcommand

import com.starmicronics.stario10.internal.starxpandcommand.StarXpandCommandParameterBuilder
import com.starmicronics.stario10.starxpandcommand.printer.Alignment
import com.starmicronics.stario10.starxpandcommand.printer.AmbiguousCharacterWidthType
import com.starmicronics.stario10.starxpandcommand.printer.BarcodeParameter
import com.starmicronics.stario10.starxpandcommand.printer.BaseMagnificationParameter
import com.starmicronics.stario10.starxpandcommand.printer.CharacterEncodingType
import com.starmicronics.stario10.starxpandcommand.printer.CjkCharacterType
import com.starmicronics.stario10.starxpandcommand.printer.CutType
import com.starmicronics.stario10.starxpandcommand.printer.FontType
import com.starmicronics.stario10.starxpandcommand.printer.ImageParameter
import com.starmicronics.stario10.starxpandcommand.printer.InternationalCharacterType
import com.starmicronics.stario10.starxpandcommand.printer.LogoParameter
import com.starmicronics.stario10.starxpandcommand.printer.PageModeAreaParameter
import com.starmicronics.stario10.starxpandcommand.printer.Pdf417Parameter
import com.starmicronics.stario10.starxpandcommand.printer.PrinterParameter
import com.starmicronics.stario10.starxpandcommand.printer.QRCodeParameter
import com.starmicronics.stario10.starxpandcommand.printer.RuledLineParameter
import com.starmicronics.stario10.starxpandcommand.printer.TextParameter

class PrinterBuilder {
    /**
     * An insertion-ordered map, so the keys stay in category, parameters, contents order when
     * read. Both lists start empty, and add and addPageMode append to contents in place.
     */
    internal val parameters = linkedMapOf<String, Any>(
        "category" to "Printer",
        "parameters" to arrayListOf<Any>(),
        "contents" to arrayListOf<Any>(),
    )
    /**
     * Template settings for this builder. The public constructor leaves this null and only the
     * internal one sets it. It is read only when this builder is passed to another builder's add.
     */
    internal var parameter: PrinterParameter?

    constructor() {
        parameter = null
    }

    /**
     * Lets code inside the module create a builder that carries a PrinterParameter, so a template
     * extension is written into its map when it is later passed to add.
     */
    internal constructor(parameter: PrinterParameter) {
        this.parameter = parameter
    }

    /**
     * Like the other action methods, this only forwards the shared map to
     * StarXpandCommandParameterBuilder and returns this for chaining; this class does no printer
     * I/O.
     */
    fun actionCut(type: CutType): PrinterBuilder {
        StarXpandCommandParameterBuilder.addCut(parameters, type)
        return this
    }

    fun actionFeed(height: Double): PrinterBuilder {
        StarXpandCommandParameterBuilder.addFeedUnit(parameters, height)
        return this
    }

    fun actionFeedLine(lines: Int): PrinterBuilder {
        StarXpandCommandParameterBuilder.addFeedLine(parameters, lines)
        return this
    }

    fun actionPrintBarcode(parameter: BarcodeParameter): PrinterBuilder {
        StarXpandCommandParameterBuilder.addBarcode(parameters, parameter)
        return this
    }

    fun actionPrintImage(parameter: ImageParameter): PrinterBuilder {
        StarXpandCommandParameterBuilder.addImage(parameters, parameter)
        return this
    }

    fun actionPrintLogo(parameter: LogoParameter): PrinterBuilder {
        StarXpandCommandParameterBuilder.addLogo(parameters, parameter)
        return this
    }

    fun actionPrintPdf417(parameter: Pdf417Parameter): PrinterBuilder {
        StarXpandCommandParameterBuilder.addPdf417(parameters, parameter)
        return this
    }

    fun actionPrintQRCode(parameter: QRCodeParameter): PrinterBuilder {
        StarXpandCommandParameterBuilder.addQrCode(parameters, parameter)
        return this
    }

    fun actionPrintRuledLine(parameter: RuledLineParameter): PrinterBuilder {
        StarXpandCommandParameterBuilder.addRuledLine(parameters, parameter)
        return this
    }

    /**
     * parameter defaults to null, so plain text can be added without formatting; the null is
     * forwarded unchanged.
     */
    fun actionPrintText(content: String, parameter: TextParameter? = null): PrinterBuilder {
        StarXpandCommandParameterBuilder.addText(parameters, content, parameter)
        return this
    }

    fun actionSeparatorFeed(): PrinterBuilder {
        StarXpandCommandParameterBuilder.addFeedSeparator(parameters)
        return this
    }

    /**
     * Writing the template extension mutates the child builder itself, not only the copy that is
     * merged here.
     */
    fun add(builder: PrinterBuilder): PrinterBuilder {
        // toMap makes a shallow copy, so keys added to the child's top level later are not seen
        // here, but the child's inner lists are the same objects. The unchecked cast on contents
        // holds at runtime because that value was created as an ArrayList.
        builder.parameter?.let { parameter -> StarXpandCommandParameterBuilder.addTemplateExtension(builder.parameters, parameter) }

        (parameters["contents"] as MutableList<Map<String, Any>>).add(builder.parameters.toMap())
        return this
    }

    /**
     * The area is written into the page-mode builder before the template extension, and both go in
     * before the snapshot is taken, so the merged copy carries both.
     */
    fun addPageMode(parameter: PageModeAreaParameter, builder: PageModeBuilder): PrinterBuilder {
        StarXpandCommandParameterBuilder.addPageModeArea(builder.parameters, parameter)
        builder.parameter?.let { param -> StarXpandCommandParameterBuilder.addTemplateExtension(builder.parameters, param) }

        (parameters["contents"] as MutableList<Map<String, Any>>).add(builder.parameters.toMap())
        return this
    }

    /**
     * Style setters use the same forward-and-return-this pattern as the actions, so they can be
     * interleaved with actions in one chain.
     */
    fun styleAlignment(position: Alignment): PrinterBuilder {
        StarXpandCommandParameterBuilder.addAlignment(parameters, position)
        return this
    }

    fun styleAmbiguousCharacterWidthType(type: AmbiguousCharacterWidthType): PrinterBuilder {
        StarXpandCommandParameterBuilder.addAmbiguousCharacterWidthType(parameters, type)
        return this
    }

    fun styleBaseMagnification(parameter: BaseMagnificationParameter): PrinterBuilder {
        StarXpandCommandParameterBuilder.addBaseMagnification(parameters, parameter)
        return this
    }

    fun styleBold(enable: Boolean): PrinterBuilder {
        StarXpandCommandParameterBuilder.addBold(parameters, enable)
        return this
    }

    fun styleCharacterSpace(width: Double): PrinterBuilder {
        StarXpandCommandParameterBuilder.addCharacterSpace(parameters, width)
        return this
    }

    fun styleCjkCharacterPriority(types: List<CjkCharacterType>): PrinterBuilder {
        StarXpandCommandParameterBuilder.addCjkCharacterPriority(parameters, types)
        return this
    }

    fun styleFont(type: FontType): PrinterBuilder {
        StarXpandCommandParameterBuilder.addFont(parameters, type)
        return this
    }

    fun styleHorizontalPositionBy(position: Double): PrinterBuilder {
        StarXpandCommandParameterBuilder.addHorizontalPositionBy(parameters, position)
        return this
    }

    fun styleHorizontalPositionTo(position: Double): PrinterBuilder {
        StarXpandCommandParameterBuilder.addHorizontalPositionTo(parameters, position)
        return this
    }

    /**
     * The positions list is handed on as given; nothing here copies, sorts or checks it.
     */
    fun styleHorizontalTabPositions(positions: List<Int>): PrinterBuilder {
        StarXpandCommandParameterBuilder.addHorizontalTabPositions(parameters, positions)
        return this
    }

    fun styleInternationalCharacter(type: InternationalCharacterType): PrinterBuilder {
        StarXpandCommandParameterBuilder.addInternationalCharacter(parameters, type)
        return this
    }

    fun styleInvert(enable: Boolean): PrinterBuilder {
        StarXpandCommandParameterBuilder.addInvert(parameters, enable)
        return this
    }

    fun styleLineSpace(height: Double): PrinterBuilder {
        StarXpandCommandParameterBuilder.addLineSpace(parameters, height)
        return this
    }

    /**
     * This takes MagnificationParameter, a separate type from the BaseMagnificationParameter that
     * styleBaseMagnification takes.
     */
    fun styleMagnification(parameter: MagnificationParameter): PrinterBuilder {
        StarXpandCommandParameterBuilder.addMagnification(parameters, parameter)
        return this
    }

    fun styleSecondPriorityCharacterEncoding(types: CharacterEncodingType): PrinterBuilder {
        StarXpandCommandParameterBuilder.addSecondPriorityCharacterEncoding(parameters, types)
        return this
    }

    fun styleUnderLine(enable: Boolean): PrinterBuilder {
        StarXpandCommandParameterBuilder.addUnderLine(parameters, enable)
        return this
    }
}
