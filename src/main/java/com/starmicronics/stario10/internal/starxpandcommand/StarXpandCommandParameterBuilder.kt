/*
 * Turns printer command parameter objects into ordered entries, each a map holding a "method" name
 * and a "parameter" map, and appends them to lists inside a map the caller passes in. Most
 * functions append to the list under "contents"; the template-extension overloads and
 * addPageModeArea append to the list under "parameters" instead. Enum values and free text are
 * converted through ValueFormatter before they are stored, while numbers, flags and lists are
 * stored as given. Entries appear in the order the functions are called, so the caller's call
 * sequence becomes the command sequence. The two image functions first send the bitmap through
 * rasterizeImage, which scales, pads, binarizes and Base64-encodes it.
 */
package com.starmicronics.stario10.internal.starxpandcommand

import android.graphics.Bitmap
import android.graphics.Canvas

import com.starmicronics.stario10.internal.util.DitheredBitmap
import com.starmicronics.stario10.starxpandcommand.MagnificationParameter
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
import com.starmicronics.stario10.starxpandcommand.printer.PageModeImageParameter
import com.starmicronics.stario10.starxpandcommand.printer.PageModeParameter
import com.starmicronics.stario10.starxpandcommand.printer.PageModePrintDirection
import com.starmicronics.stario10.starxpandcommand.printer.PageModeRectangleParameter
import com.starmicronics.stario10.starxpandcommand.printer.PageModeRuledLineParameter
import com.starmicronics.stario10.starxpandcommand.printer.Pdf417Parameter
import com.starmicronics.stario10.starxpandcommand.printer.PrinterParameter
import com.starmicronics.stario10.starxpandcommand.printer.QRCodeParameter
import com.starmicronics.stario10.starxpandcommand.printer.RuledLineParameter
import com.starmicronics.stario10.starxpandcommand.printer.TextParameter
import com.starmicronics.stario10.starxpandcommand.printer.TextWidthParameter

/**
 * Every function sits in the companion object and keeps no state of its own; the only shared state
 * is the lists inside the map each caller hands in.
 */
internal class StarXpandCommandParameterBuilder {
    companion object {
        /**
         * Adds a Setting.TemplateExtension entry only when the printer parameter has a template
         * extension; when it is null, the "parameters" list is left untouched.
         */
        internal fun addTemplateExtension(parameters: MutableMap<String, Any>, printerParameter: PrinterParameter) {
            // Unchecked cast: the map must already hold a mutable list under "parameters", or this
            // line throws; the element type is not checked at run time.
            val paramList = parameters["parameters"] as MutableList<Map<String, Any>>

            printerParameter.templateExtension?.let { templateExtension ->
                paramList.add(linkedMapOf(
                    "method" to "Setting.TemplateExtension",
                    "parameter" to linkedMapOf<String, Any>(
                        "enableArrayFieldData" to templateExtension.enableArrayFieldData,
                    ),
                ))
            }
        }

        /**
         * Every style and action function below has the same shape: fetch the "contents" list and
         * append one linkedMapOf with "method" first and "parameter" second, keeping that key
         * order.
         */
        internal fun addInvert(parameters: MutableMap<String, Any>, enable: Boolean) {
            // The map must already hold a mutable list under "contents"; a missing key or another
            // type makes this cast throw before anything is appended.
            val contents = parameters["contents"] as MutableList<Map<String, Any>>

            contents.add(linkedMapOf(
                "method" to "Style.Invert",
                "parameter" to linkedMapOf<String, Any>(
                    "enable" to enable,
                ),
            ))
        }

        /**
         * The flag is stored as given under the method name spelled exactly "Style.UnderLine", and
         * that spelling is the only thing that tells this entry apart.
         */
        internal fun addUnderLine(parameters: MutableMap<String, Any>, enable: Boolean) {
            val contents = parameters["contents"] as MutableList<Map<String, Any>>

            contents.add(linkedMapOf(
                "method" to "Style.UnderLine",
                "parameter" to linkedMapOf<String, Any>(
                    "enable" to enable,
                ),
            ))
        }

        /**
         * The position is stored as the Double passed in, with no rounding or range check here.
         */
        internal fun addHorizontalPositionTo(parameters: MutableMap<String, Any>, position: Double) {
            val contents = parameters["contents"] as MutableList<Map<String, Any>>

            contents.add(linkedMapOf(
                "method" to "Style.HorizontalPositionTo",
                "parameter" to linkedMapOf<String, Any>(
                    "position" to position,
                ),
            ))
        }

        /**
         * The height is passed through unchanged; any limits on it are left to whatever reads the
         * entry.
         */
        internal fun addLineSpace(parameters: MutableMap<String, Any>, height: Double) {
            val contents = parameters["contents"] as MutableList<Map<String, Any>>

            contents.add(linkedMapOf(
                "method" to "Style.LineSpace",
                "parameter" to linkedMapOf<String, Any>(
                    "height" to height,
                ),
            ))
        }

        /**
         * Stores the value under the "By" method name, while addVerticalPositionTo below stores
         * the same key under a "To" name; only the method string tells the two apart.
         */
        internal fun addVerticalPositionBy(parameters: MutableMap<String, Any>, position: Double) {
            val contents = parameters["contents"] as MutableList<Map<String, Any>>

            contents.add(linkedMapOf(
                "method" to "Style.VerticalPositionBy",
                "parameter" to linkedMapOf<String, Any>(
                    "position" to position,
                ),
            ))
        }

        /**
         * Same parameter key as addVerticalPositionBy; only the method string differs.
         */
        internal fun addVerticalPositionTo(parameters: MutableMap<String, Any>, position: Double) {
            val contents = parameters["contents"] as MutableList<Map<String, Any>>

            contents.add(linkedMapOf(
                "method" to "Style.VerticalPositionTo",
                "parameter" to linkedMapOf<String, Any>(
                    "position" to position,
                ),
            ))
        }

        /**
         * The width is stored as given, with no check on sign or size.
         */
        internal fun addCharacterSpace(parameters: MutableMap<String, Any>, width: Double) {
            val contents = parameters["contents"] as MutableList<Map<String, Any>>

            contents.add(linkedMapOf(
                "method" to "Style.CharacterSpace",
                "parameter" to linkedMapOf<String, Any>(
                    "width" to width,
                ),
            ))
        }

        /**
         * Mirrors addHorizontalPositionTo, with the same "position" key under a different method
         * name.
         */
        internal fun addHorizontalPositionBy(parameters: MutableMap<String, Any>, position: Double) {
            val contents = parameters["contents"] as MutableList<Map<String, Any>>

            contents.add(linkedMapOf(
                "method" to "Style.HorizontalPositionBy",
                "parameter" to linkedMapOf<String, Any>(
                    "position" to position,
                ),
            ))
        }

        /**
         * Overload for page mode. Kotlin picks it by the type of the second argument, and it
         * behaves exactly like the printer version, adding nothing when templateExtension is null.
         */
        internal fun addTemplateExtension(parameters: MutableMap<String, Any>, pageModeParameter: PageModeParameter) {
            val paramList = parameters["parameters"] as MutableList<Map<String, Any>>

            pageModeParameter.templateExtension?.let { templateExtension ->
                paramList.add(linkedMapOf(
                    "method" to "Setting.TemplateExtension",
                    "parameter" to linkedMapOf<String, Any>(
                        "enableArrayFieldData" to templateExtension.enableArrayFieldData,
                    ),
                ))
            }
        }

        /**
         * The list object itself goes into the map rather than a copy, so changes the caller makes
         * to it later show up in this entry.
         */
        internal fun addHorizontalTabPositions(parameters: MutableMap<String, Any>, positions: List<Int>) {
            val contents = parameters["contents"] as MutableList<Map<String, Any>>

            contents.add(linkedMapOf(
                "method" to "Style.HorizontalTabPositions",
                "parameter" to linkedMapOf<String, Any>(
                    "positions" to positions,
                ),
            ))
        }

        /**
         * The enum is converted to its string form by ValueFormatter, so a new Alignment value
         * needs a mapping there as well.
         */
        internal fun addAlignment(parameters: MutableMap<String, Any>, position: Alignment) {
            val contents = parameters["contents"] as MutableList<Map<String, Any>>

            contents.add(linkedMapOf(
                "method" to "Style.Alignment",
                "parameter" to linkedMapOf<String, Any>(
                    "position" to ValueFormatter.alignmentToString(position),
                ),
            ))
        }

        /**
         * Unlike the other Style entries, this one goes to "parameters", not "contents". The four
         * values are stored as given, in x, y, width, height order.
         */
        internal fun addPageModeArea(parameters: MutableMap<String, Any>, areaParameter: PageModeAreaParameter) {
            val paramList = parameters["parameters"] as MutableList<Map<String, Any>>

            paramList.add(linkedMapOf(
                "method" to "Style.PageMode.Area",
                "parameter" to linkedMapOf<String, Any>(
                    "x" to areaParameter.x,
                    "y" to areaParameter.y,
                    "width" to areaParameter.width,
                    "height" to areaParameter.height
                )
            ))
        }

        /**
         * The direction enum is stored as the string ValueFormatter returns for it.
         */
        internal fun addPrintDirection(parameters: MutableMap<String, Any>, direction: PageModePrintDirection) {
            val contents = parameters["contents"] as MutableList<Map<String, Any>>

            contents.add(linkedMapOf(
                "method" to "Style.PrintDirection",
                "parameter" to linkedMapOf<String, Any>(
                    "direction" to ValueFormatter.pageModePrintDirectionToString(direction),
                ),
            ))
        }

        /**
         * The font enum is stored as the string ValueFormatter returns for it.
         */
        internal fun addFont(parameters: MutableMap<String, Any>, type: FontType) {
            val contents = parameters["contents"] as MutableList<Map<String, Any>>

            contents.add(linkedMapOf(
                "method" to "Style.Font",
                "parameter" to linkedMapOf<String, Any>(
                    "type" to ValueFormatter.fontTypeToString(type),
                ),
            ))
        }

        /**
         * The flag is stored as given under "enable".
         */
        internal fun addBold(parameters: MutableMap<String, Any>, enable: Boolean) {
            val contents = parameters["contents"] as MutableList<Map<String, Any>>

            contents.add(linkedMapOf(
                "method" to "Style.Bold",
                "parameter" to linkedMapOf<String, Any>(
                    "enable" to enable,
                ),
            ))
        }

        /**
         * Width and height are read from the parameter object and stored unchanged; no range is
         * enforced here.
         */
        internal fun addMagnification(parameters: MutableMap<String, Any>, parameter: MagnificationParameter) {
            val contents = parameters["contents"] as MutableList<Map<String, Any>>

            contents.add(linkedMapOf(
                "method" to "Style.Magnification",
                "parameter" to linkedMapOf<String, Any>(
                    "width" to parameter.width,
                    "height" to parameter.height,
                ),
            ))
        }

        /**
         * The base magnification is sent under "text" as its name, through the same ValueFormatter
         * mapping as the other enums.
         */
        internal fun addBaseMagnification(parameters: MutableMap<String, Any>, parameter: BaseMagnificationParameter) {
            // The value is read through getText() rather than a property and is mapped before it
            // is stored.
            val contents = parameters["contents"] as MutableList<Map<String, Any>>

            contents.add(linkedMapOf(
                "method" to "Style.BaseMagnification",
                "parameter" to linkedMapOf<String, Any>(
                    "text" to ValueFormatter.baseMagnificationToString(parameter.getText()),
                ),
            ))
        }

        /**
         * The enum is stored as the string ValueFormatter returns for it.
         */
        internal fun addInternationalCharacter(parameters: MutableMap<String, Any>, type: InternationalCharacterType) {
            val contents = parameters["contents"] as MutableList<Map<String, Any>>

            contents.add(linkedMapOf(
                "method" to "Style.InternationalCharacter",
                "parameter" to linkedMapOf<String, Any>(
                    "type" to ValueFormatter.internationalCharacterTypeToString(type),
                ),
            ))
        }

        /**
         * The encoding enum is stored as the string ValueFormatter returns for it.
         */
        internal fun addSecondPriorityCharacterEncoding(parameters: MutableMap<String, Any>, type: CharacterEncodingType) {
            val contents = parameters["contents"] as MutableList<Map<String, Any>>

            contents.add(linkedMapOf(
                "method" to "Style.SecondPriorityCharacterEncoding",
                "parameter" to linkedMapOf<String, Any>(
                    "type" to ValueFormatter.characterEncodingTypeToString(type),
                ),
            ))
        }

        /**
         * The whole list is converted in one ValueFormatter call, and that call's result is stored
         * as is under "types"; an empty list is passed on without any check.
         */
        internal fun addCjkCharacterPriority(parameters: MutableMap<String, Any>, types: List<CjkCharacterType>) {
            val contents = parameters["contents"] as MutableList<Map<String, Any>>

            contents.add(linkedMapOf(
                "method" to "Style.CjkCharacterPriority",
                "parameter" to linkedMapOf<String, Any>(
                    "types" to ValueFormatter.cjkCharacterTypeNames(types),
                ),
            ))
        }

        /**
         * The enum is stored as the string ValueFormatter returns for it.
         */
        internal fun addAmbiguousCharacterWidthType(parameters: MutableMap<String, Any>, type: AmbiguousCharacterWidthType) {
            val contents = parameters["contents"] as MutableList<Map<String, Any>>

            contents.add(linkedMapOf(
                "method" to "Style.AmbiguousCharacterWidthType",
                "parameter" to linkedMapOf<String, Any>(
                    "type" to ValueFormatter.ambiguousCharacterWidthTypeToString(type),
                ),
            ))
        }

        /**
         * Action entries go into the same "contents" list as style entries, so styles and actions
         * stay interleaved in the order they were called.
         */
        internal fun addCut(parameters: MutableMap<String, Any>, type: CutType) {
            val contents = parameters["contents"] as MutableList<Map<String, Any>>

            contents.add(linkedMapOf(
                "method" to "Action.Cut",
                "parameter" to linkedMapOf<String, Any>(
                    "type" to ValueFormatter.cutTypeToString(type),
                ),
            ))
        }

        /**
         * Stores a feed amount as a Double height, while addFeedLine stores an Int line count; the
         * method names tell them apart.
         */
        internal fun addFeedUnit(parameters: MutableMap<String, Any>, height: Double) {
            val contents = parameters["contents"] as MutableList<Map<String, Any>>

            contents.add(linkedMapOf(
                "method" to "Action.Feed.Unit",
                "parameter" to linkedMapOf<String, Any>(
                    "height" to height,
                ),
            ))
        }

        /**
         * The line count is stored as given; zero or negative values are not rejected here.
         */
        internal fun addFeedLine(parameters: MutableMap<String, Any>, lines: Int) {
            val contents = parameters["contents"] as MutableList<Map<String, Any>>

            contents.add(linkedMapOf(
                "method" to "Action.Feed.Line",
                "parameter" to linkedMapOf<String, Any>(
                    "lines" to lines,
                ),
            ))
        }

        /**
         * The "parameter" key is kept with an empty map, so this entry has the same two keys as
         * every other entry.
         */
        internal fun addFeedSeparator(parameters: MutableMap<String, Any>) {
            val contents = parameters["contents"] as MutableList<Map<String, Any>>

            contents.add(linkedMapOf(
                "method" to "Action.Feed.Separator",
                "parameter" to linkedMapOf<String, Any>(),
            ))
        }

        /**
         * Builds the parameter map in stages. "content" is always present, and the width options
         * are added only when a TextParameter with a non-null width is given. For example, a null
         * parameter gives just {content}, while width 20 with no widthParameter gives content,
         * width, widthType, alignment, ellipsizeType and printType, the last four taken from a
         * default TextWidthParameter.
         */
        internal fun addText(parameters: MutableMap<String, Any>, content: String, parameter: TextParameter? = null) {
            val contents = parameters["contents"] as MutableList<Map<String, Any>>

            val paramsMap = linkedMapOf<String, Any>(
                "content" to ValueFormatter.escapeString(content),
            ).apply {
                // When parameter is null, or its width is null, the whole block is skipped, and
                // any widthParameter that is set is ignored.
                parameter?.width?.let { width ->
                    putAll(linkedMapOf(
                        "width" to width,
                    ))

                    // The default TextWidthParameter fills in the four width options, so a width
                    // never goes out without them.
                    val widthParameter = parameter.widthParameter ?: TextWidthParameter()
                    // putAll on a linked map adds these keys after "width", keeping the key order
                    // fixed.
                    putAll(linkedMapOf<String, Any>(
                        "widthType" to ValueFormatter.textWidthTypeToString(widthParameter.widthType),
                        "alignment" to ValueFormatter.textAlignmentToString(widthParameter.alignment),
                        "ellipsizeType" to ValueFormatter.textEllipsizeTypeToString(widthParameter.ellipsizeType),
                        "printType" to ValueFormatter.textPrintTypeToString(widthParameter.printType),
                    ))
                }
            }

            // The map built above is stored as the entry's "parameter" object.
            contents.add(linkedMapOf(
                "method" to "Action.Print.Text",
                "parameter" to paramsMap,
            ))
        }

        /**
         * The key code is escaped like other free text, and the entry uses the snake_case key
         * "key_code".
         */
        internal fun addLogo(parameters: MutableMap<String, Any>, parameter: LogoParameter) {
            val contents = parameters["contents"] as MutableList<Map<String, Any>>

            contents.add(linkedMapOf(
                "method" to "Action.Print.Logo",
                "parameter" to linkedMapOf<String, Any>(
                    "key_code" to ValueFormatter.escapeString(parameter.keyCode),
                ),
            ))
        }

        /**
         * Only the content string is escaped. barDots, height and printHri are stored raw, and the
         * two enums go through their ValueFormatter mappings.
         */
        internal fun addBarcode(parameters: MutableMap<String, Any>, parameter: BarcodeParameter) {
            val contents = parameters["contents"] as MutableList<Map<String, Any>>

            contents.add(linkedMapOf(
                "method" to "Action.Print.Barcode",
                "parameter" to linkedMapOf<String, Any>(
                    "content" to ValueFormatter.escapeString(parameter.content),
                    "symbology" to ValueFormatter.barcodeSymbologyToString(parameter.symbology),
                    "bar_dots" to parameter.barDots,
                    "bar_ratio_level" to ValueFormatter.barcodeBarRatioLevelToString(parameter.barRatioLevel),
                    "height" to parameter.height,
                    "print_hri" to parameter.printHri,
                ),
            ))
        }

        /**
         * The content is escaped. Column, line, module and aspect are stored as given, and the
         * level enum is mapped.
         */
        internal fun addPdf417(parameters: MutableMap<String, Any>, parameter: Pdf417Parameter) {
            val contents = parameters["contents"] as MutableList<Map<String, Any>>

            contents.add(linkedMapOf(
                "method" to "Action.Print.Pdf417",
                "parameter" to linkedMapOf<String, Any>(
                    "content" to ValueFormatter.escapeString(parameter.content),
                    "column" to parameter.column,
                    "line" to parameter.line,
                    "module" to parameter.module,
                    "aspect" to parameter.aspect,
                    "level" to ValueFormatter.pdf417LevelToString(parameter.level)
                ),
            ))
        }

        /**
         * The content is escaped, model and level are mapped to strings, and cellSize is stored as
         * given.
         */
        internal fun addQrCode(parameters: MutableMap<String, Any>, parameter: QRCodeParameter) {
            val contents = parameters["contents"] as MutableList<Map<String, Any>>

            contents.add(linkedMapOf(
                "method" to "Action.Print.QRCode",
                "parameter" to linkedMapOf<String, Any>(
                    "content" to ValueFormatter.escapeString(parameter.content),
                    "model" to ValueFormatter.qrCodeModelToString(parameter.model),
                    "level" to ValueFormatter.qrCodeLevelToString(parameter.level),
                    "cell_size" to parameter.cellSize,
                ),
            ))
        }

        /**
         * Rasterizes first. When rasterizeImage returns null, the function returns before it even
         * fetches "contents", so nothing is appended and a map without that key does not throw.
         */
        internal fun addImage(parameters: MutableMap<String, Any>, parameter: ImageParameter) {
            // The Triple holds the Base64 text, the padded width and the scaled height, in that
            // order.
            val image = rasterizeImage(parameter) ?: return
            val contents = parameters["contents"] as MutableList<Map<String, Any>>

            // "width" is the width after padding to a multiple of 8, which can be larger than the
            // requested width.
            contents.add(linkedMapOf(
                "method" to "Action.Print.Image",
                "parameter" to linkedMapOf<String, Any>(
                    "source" to image.first,
                    "width" to image.second,
                    "height" to image.third,
                ),
            ))
        }

        /**
         * Repackages the page-mode fields as an ImageParameter so both image paths share
         * rasterizeImage. x and y are not part of that object and are written straight into the
         * entry below.
         */
        internal fun addPageModeImage(parameters: MutableMap<String, Any>, pageModeParameter: PageModeImageParameter) {
            val imageParameter = ImageParameter(pageModeParameter.image, pageModeParameter.width)
                .setThreshold(pageModeParameter.threshold)
                .setEffectDiffusion(pageModeParameter.effectDiffusion)

            // A non-positive width gives null here, and nothing is appended.
            val image = rasterizeImage(imageParameter) ?: return
            val contents = parameters["contents"] as MutableList<Map<String, Any>>

            // The position comes from the page-mode parameter, while width and height come from
            // the rasterized result; the width is the padded one.
            contents.add(linkedMapOf(
                "method" to "Action.Print.PageModeImage",
                "parameter" to linkedMapOf<String, Any>(
                    "source" to image.first,
                    "x" to pageModeParameter.x,
                    "y" to pageModeParameter.y,
                    "width" to image.second,
                    "height" to image.third,
                ),
            ))
        }

        /**
         * The line style is mapped to its string, and x, width and thickness are stored as given.
         */
        internal fun addRuledLine(parameters: MutableMap<String, Any>, parameter: RuledLineParameter) {
            val contents = parameters["contents"] as MutableList<Map<String, Any>>

            contents.add(linkedMapOf(
                "method" to "Action.Print.RuledLine",
                "parameter" to linkedMapOf<String, Any>(
                    "x" to parameter.x,
                    "width" to parameter.width,
                    "thickness" to parameter.thickness,
                    "lineStyle" to ValueFormatter.lineStyleToString(parameter.lineStyle),
                )
            ))
        }

        /**
         * Both endpoints and the thickness are stored as given, with no check that start comes
         * before end.
         */
        internal fun addPageModeRuledLine(parameters: MutableMap<String, Any>, parameter: PageModeRuledLineParameter) {
            val contents = parameters["contents"] as MutableList<Map<String, Any>>

            contents.add(linkedMapOf(
                "method" to "Action.Print.PageModeRuledLine",
                "parameter" to linkedMapOf<String, Any>(
                    "xStart" to parameter.xStart,
                    "yStart" to parameter.yStart,
                    "xEnd" to parameter.xEnd,
                    "yEnd" to parameter.yEnd,
                    "thickness" to parameter.thickness,
                    "lineStyle" to ValueFormatter.lineStyleToString(parameter.lineStyle),
                )
            ))
        }

        /**
         * All geometry values and the roundCorner flag are stored as given, and cornerRadius is
         * sent even when roundCorner is false.
         */
        internal fun addPageModeRectangle(parameters: MutableMap<String, Any>, parameter: PageModeRectangleParameter) {
            val contents = parameters["contents"] as MutableList<Map<String, Any>>

            contents.add(linkedMapOf(
                "method" to "Action.Print.PageModeRectangle",
                "parameter" to linkedMapOf<String, Any>(
                    "x" to parameter.x,
                    "y" to parameter.y,
                    "width" to parameter.width,
                    "height" to parameter.height,
                    "thickness" to parameter.thickness,
                    "lineStyle" to ValueFormatter.lineStyleToString(parameter.lineStyle),
                    "roundCorner" to parameter.roundCorner,
                    "cornerRadius" to parameter.cornerRadius,
                )
            ))
        }

        /**
         * Returns null only for a non-positive width. Otherwise it returns the Base64 of the
         * processed bitmap, its padded width and its height. For example, a 300x200 image at width
         * 100 gives scale 0.333…, height (200 × 0.333…).toInt() = 66, padded width 104, and so
         * Triple(base64, 104, 66).
         */
        private fun rasterizeImage(parameter: ImageParameter): Triple<String, Int, Int>? {
            // Nothing is generated when the requested width is not positive
            if (parameter.width <= 0) return null

            // Based on the width, scale the image proportionately
            val scale = parameter.width.toDouble() / parameter.image.width

            // Get the scaled height and width
            var scaledWidth = parameter.width.toInt()
            // toInt truncates, so a very wide, short source can round the height down to 0, and
            // Android's createScaledBitmap throws for a zero dimension. The scaling below passes
            // filter = false, so pixels are sampled without smoothing.
            val scaledHeight = (parameter.image.height * scale).toInt()

            // Scale the bitmap
            val scaledImage = Bitmap.createScaledBitmap(parameter.image, scaledWidth, scaledHeight, false)

            // Pad the width up to a multiple of 8
            val paddedImage = if (scaledWidth % 8 != 0) {
                // For width 100, the remainder is 100 % 8 = 4.
                val remainder = scaledWidth % 8
                // 8 − 4 = 4 extra columns, so the width becomes 104, the next multiple of 8.
                val widthDiff = 8 - remainder

                // Replace scaledWidth
                scaledWidth += widthDiff

                // Create a wider bitmap
                val widerImage = Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888)

                // Draw the scaled image onto it
                Canvas(widerImage).drawBitmap(scaledImage, 0.0f, 0.0f, null)

                // The scaled image is drawn at the origin, so the added columns are on the right
                // edge and keep the new bitmap's initial pixels.
                widerImage
            } else {
                // When the width is already a multiple of 8, the scaled bitmap is used directly.
                scaledImage
            }

            // Makes a mutable ARGB_8888 copy. createScaledBitmap can return the source itself when
            // the size does not change, and the copy keeps the bitmap handed to DitheredBitmap
            // separate from it.
            val copiedImage = paddedImage
                .copy(Bitmap.Config.ARGB_8888, true)

            // All further processing and the encoding go through this wrapper around the copy.
            val ditheredImage = DitheredBitmap(copiedImage)

            // Dither the image, or binarize it with the threshold
            if (parameter.effectDiffusion) {
                // effectDiffusion decides which path runs, and the threshold is used only when it
                // is false.
                ditheredImage.dither()
            } else {
                // The threshold value comes from the ImageParameter; for page-mode images it is
                // the one copied over in addPageModeImage.
                ditheredImage.applyThreshold(parameter.threshold)
            }

            // The encoded text is what ends up in the entry's "source" field.
            val base64Data = ditheredImage.toBase64()

            // Returns the padded width, not the requested one, so callers report the width that
            // matches the encoded data.
            return Triple(base64Data, scaledWidth, scaledHeight)
        }
    }
}
