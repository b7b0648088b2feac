/*
 * Turns parameter values for printer, display, drawer, buzzer, melody speaker, presenter and bezel
 * commands into fixed text. Numbers and booleans go through string templates, and integer lists
 * become a bracketed list. Free text and raw bytes become backslash-escaped strings, and each enum
 * is looked up in a literal table of names. The functions live in the companion object and keep no
 * state, so they can be called in any order. Each enum table is built during the call and the
 * lookup result is cast to String, so a constant missing from a table makes the cast throw rather
 * than return null.
 */
package com.starmicronics.stario10.internal.starxpandcommand

import com.starmicronics.stario10.internal.util.TextUtils
import com.starmicronics.stario10.starxpandcommand.display.Contrast
import com.starmicronics.stario10.starxpandcommand.display.CursorState
import com.starmicronics.stario10.starxpandcommand.drawer.Channel
import com.starmicronics.stario10.starxpandcommand.melodyspeaker.SoundStorageArea
import com.starmicronics.stario10.starxpandcommand.presenter.LedType
import com.starmicronics.stario10.starxpandcommand.printer.Alignment
import com.starmicronics.stario10.starxpandcommand.printer.AmbiguousCharacterWidthType
import com.starmicronics.stario10.starxpandcommand.printer.BarcodeBarRatioLevel
import com.starmicronics.stario10.starxpandcommand.printer.BarcodeSymbology
import com.starmicronics.stario10.starxpandcommand.printer.BaseMagnification
import com.starmicronics.stario10.starxpandcommand.printer.BlackMarkPosition
import com.starmicronics.stario10.starxpandcommand.printer.CharacterEncodingType
import com.starmicronics.stario10.starxpandcommand.printer.CjkCharacterType
import com.starmicronics.stario10.starxpandcommand.printer.CutType
import com.starmicronics.stario10.starxpandcommand.printer.FontType
import com.starmicronics.stario10.starxpandcommand.printer.InternationalCharacterType
import com.starmicronics.stario10.starxpandcommand.printer.LineStyle
import com.starmicronics.stario10.starxpandcommand.printer.PageModePrintDirection
import com.starmicronics.stario10.starxpandcommand.printer.Pdf417Level
import com.starmicronics.stario10.starxpandcommand.printer.QRCodeLevel
import com.starmicronics.stario10.starxpandcommand.printer.QRCodeModel
import com.starmicronics.stario10.starxpandcommand.printer.TextAlignment
import com.starmicronics.stario10.starxpandcommand.printer.TextEllipsizeType
import com.starmicronics.stario10.starxpandcommand.printer.TextPrintType
import com.starmicronics.stario10.starxpandcommand.printer.TextWidthType

/**
 * Has no instance members; callers reach every converter through the companion, as in
 * ValueFormatter.intToString(3).
 */
internal class ValueFormatter {
    /**
     * Because the companion is named Formatter, the converters are also reachable as
     * ValueFormatter.Formatter.
     */
    companion object Formatter {
        /**
         * The string template gives plain decimal text with a leading minus for negatives: -5
         * gives "-5" and 0 gives "0".
         */
        fun intToString(value: Int): String {
            return "$value"
        }

        /**
         * Wraps the comma-and-space join in square brackets, keeping order and duplicates: [1, 2,
         * 3] gives "[1, 2, 3]", and an empty list gives "[]".
         */
        fun integerListToString(values: List<Int>): String {
            return values.joinWithBrackets { "$it" }.toString()
        }

        /**
         * Returns a list of names rather than one joined string, in input order: [Korean,
         * Japanese] gives ["Korean", "Japanese"]. Duplicates are kept, and an empty input yields
         * an empty list.
         */
        fun cjkCharacterTypeNames(values: List<CjkCharacterType>): List<String> {
            return values.map {
                // The table is rebuilt for every element. A constant not listed here looks up
                // null, and the cast to String then throws.
                mapOf(
                    CjkCharacterType.Japanese to "Japanese",
                    CjkCharacterType.SimplifiedChinese to "SimplifiedChinese",
                    CjkCharacterType.TraditionalChinese to "TraditionalChinese",
                    CjkCharacterType.Korean to "Korean"
                )[it] as String
            }
        }

        /**
         * Uses the JVM text form of a double. Whole values keep a ".0" and large or tiny
         * magnitudes switch to exponent notation: 2.0 gives "2.0" and 1.0E7 gives "1.0E7".
         */
        fun doubleToString(value: Double): String {
            return "$value"
        }

        /**
         * Escapes backslashes, line breaks, double quotes and tabs with backslash sequences, so a
         * quote inside the value no longer reads as a closing quote. Example: a"b followed by a
         * tab and c becomes a\"b\tc.
         */
        fun escapeString(value: String): String {
            // Backslashes must be doubled first because the later steps add backslashes of their
            // own. Doubling afterwards would turn the \" written for a quote into \\". Line breaks
            // go to TextUtils.replaceLineBreaks with the two-character \n as replacement. Example:
            // C:\x becomes C:\\x.
            return TextUtils.replaceLineBreaks(value.replace("\\", "\\\\"), "\\n")
                .replace("\"", "\\\"")
                .replace("\t", "\\t")
        }

        fun byteArrayToEscapedString(values: ByteArray): String {
            // Printable ASCII is kept as is, with a backslash doubled; any other byte becomes a
            // \uXXXX escape
            val escapedValue = StringBuilder().also { builder ->
                for (value in values) {
                    // Byte is signed, so 0x80 to 0xFF are negative and fall outside 0x20..0x7E.
                    // They take the escape branch, together with control bytes below 0x20 and
                    // 0x7F.
                    val char = if (value in 0x20.toByte()..0x7E.toByte()) {
                        // The byte is read as its ASCII character. A backslash (0x5C) becomes two,
                        // while a double quote (0x22) passes through unchanged until the final
                        // step.
                        value.toInt().toChar().toString().replace("\\", "\\\\")
                    } else {
                        val hex = String.format("%04X", value)
                        "\\u$hex"
                    }
                    builder.append(char)
                }
            }.toString()

            // Only double quotes are escaped after the loop; backslashes were doubled in it, so
            // the \u escapes keep a single one.
            return escapedValue.replace("\"", "\\\"")
        }

        /**
         * Emits the lowercase words "true" and "false". The table covers both Boolean values, so
         * this lookup always finds an entry.
         */
        fun booleanToString(value: Boolean): String {
            return mapOf(
                true to "true",
                false to "false"
            )[value] as String
        }

        /**
         * The text matches the constant names, Front or Back. As in every table here, the emitted
         * word is a literal, so renaming a constant in code leaves the output unchanged unless the
         * string is edited too.
         */
        fun blackMarkPositionToString(value: BlackMarkPosition): String {
            return mapOf(
                BlackMarkPosition.Front to "Front",
                BlackMarkPosition.Back to "Back"
            )[value] as String
        }

        /**
         * Gives the same three words as textAlignmentToString, but the two tables are separate and
         * change independently.
         */
        fun alignmentToString(value: Alignment): String {
            return mapOf(
                Alignment.Left to "Left",
                Alignment.Center to "Center",
                Alignment.Right to "Right"
            )[value] as String
        }

        /**
         * Each of the four directions is emitted under its constant name, e.g. TopToBottom as
         * "TopToBottom".
         */
        fun pageModePrintDirectionToString(value: PageModePrintDirection): String {
            return mapOf(
                PageModePrintDirection.BottomToTop to "BottomToTop",
                PageModePrintDirection.LeftToRight to "LeftToRight",
                PageModePrintDirection.RightToLeft to "RightToLeft",
                PageModePrintDirection.TopToBottom to "TopToBottom"
            )[value] as String
        }

        /**
         * Only A and B are listed; a FontType constant not listed here makes the cast throw.
         */
        fun fontTypeToString(value: FontType): String {
            return mapOf(
                FontType.A to "A",
                FontType.B to "B"
            )[value] as String
        }

        /**
         * Lists 22 printer character sets, Usa through Legal. The display enum has its own shorter
         * table below, so the two converters accept different sets of constants.
         */
        fun internationalCharacterTypeToString(value: InternationalCharacterType): String {
            return mapOf(
                InternationalCharacterType.Usa to "Usa",
                InternationalCharacterType.France to "France",
                InternationalCharacterType.Germany to "Germany",
                InternationalCharacterType.UK to "UK",
                InternationalCharacterType.Denmark to "Denmark",
                InternationalCharacterType.Sweden to "Sweden",
                InternationalCharacterType.Italy to "Italy",
                InternationalCharacterType.Spain to "Spain",
                InternationalCharacterType.Japan to "Japan",
                InternationalCharacterType.Norway to "Norway",
                InternationalCharacterType.Denmark2 to "Denmark2",
                InternationalCharacterType.Spain2 to "Spain2",
                InternationalCharacterType.LatinAmerica to "LatinAmerica",
                InternationalCharacterType.Korea to "Korea",
                InternationalCharacterType.Ireland to "Ireland",
                InternationalCharacterType.Slovenia to "Slovenia",
                InternationalCharacterType.Croatia to "Croatia",
                InternationalCharacterType.China to "China",
                InternationalCharacterType.Vietnam to "Vietnam",
                InternationalCharacterType.Arabic to "Arabic",
                InternationalCharacterType.India to "India",
                InternationalCharacterType.Legal to "Legal"
            )[value] as String
        }

        /**
         * CodePage sits beside the four CJK names. The display package's separate enum has a
         * matching table in displayCharacterEncodingTypeToString.
         */
        fun characterEncodingTypeToString(value: CharacterEncodingType): String {
            return mapOf(
                CharacterEncodingType.Japanese to "Japanese",
                CharacterEncodingType.SimplifiedChinese to "SimplifiedChinese",
                CharacterEncodingType.TraditionalChinese to "TraditionalChinese",
                CharacterEncodingType.Korean to "Korean",
                CharacterEncodingType.CodePage to "CodePage"
            )[value] as String
        }

        /**
         * Half and Full map to themselves; textWidthTypeToString emits the same two words for a
         * different enum.
         */
        fun ambiguousCharacterWidthTypeToString(value: AmbiguousCharacterWidthType): String {
            return mapOf(
                AmbiguousCharacterWidthType.Half to "Half",
                AmbiguousCharacterWidthType.Full to "Full"
            )[value] as String
        }

        /**
         * Five cut modes. FullDirect, PartialDirect and TearOff are emitted under their own names,
         * not folded into Full or Partial.
         */
        fun cutTypeToString(value: CutType): String {
            return mapOf(
                CutType.Full to "Full",
                CutType.Partial to "Partial",
                CutType.FullDirect to "FullDirect",
                CutType.PartialDirect to "PartialDirect",
                CutType.TearOff to "TearOff"
            )[value] as String
        }

        /**
         * Jan8, Ean8, Jan13 and Ean13 are each emitted under their own name; no entry is merged
         * into another.
         */
        fun barcodeSymbologyToString(value: BarcodeSymbology): String {
            return mapOf(
                BarcodeSymbology.UpcE to "UpcE",
                BarcodeSymbology.UpcA to "UpcA",
                BarcodeSymbology.Jan8 to "Jan8",
                BarcodeSymbology.Ean8 to "Ean8",
                BarcodeSymbology.Jan13 to "Jan13",
                BarcodeSymbology.Ean13 to "Ean13",
                BarcodeSymbology.Code39 to "Code39",
                BarcodeSymbology.Itf to "Itf",
                BarcodeSymbology.Code128 to "Code128",
                BarcodeSymbology.Code93 to "Code93",
                BarcodeSymbology.NW7 to "NW7"
            )[value] as String
        }

        /**
         * The sign is spelled out in each name, e.g. LevelMinus1, so no minus character appears in
         * the text.
         */
        fun barcodeBarRatioLevelToString(value: BarcodeBarRatioLevel): String {
            return mapOf(
                BarcodeBarRatioLevel.LevelPlus1 to "LevelPlus1",
                BarcodeBarRatioLevel.Level0 to "Level0",
                BarcodeBarRatioLevel.LevelMinus1 to "LevelMinus1"
            )[value] as String
        }

        /**
         * Nine levels, Ecc0 to Ecc8, each emitted under its constant name.
         */
        fun pdf417LevelToString(value: Pdf417Level): String {
            return mapOf(
                Pdf417Level.Ecc0 to "Ecc0",
                Pdf417Level.Ecc1 to "Ecc1",
                Pdf417Level.Ecc2 to "Ecc2",
                Pdf417Level.Ecc3 to "Ecc3",
                Pdf417Level.Ecc4 to "Ecc4",
                Pdf417Level.Ecc5 to "Ecc5",
                Pdf417Level.Ecc6 to "Ecc6",
                Pdf417Level.Ecc7 to "Ecc7",
                Pdf417Level.Ecc8 to "Ecc8"
            )[value] as String
        }

        fun qrCodeModelToString(value: QRCodeModel): String {
            return mapOf(
                QRCodeModel.Model1 to "Model1",
                QRCodeModel.Model2 to "Model2"
            )[value] as String
        }

        /**
         * The four levels keep their one-letter names L, M, Q and H.
         */
        fun qrCodeLevelToString(value: QRCodeLevel): String {
            return mapOf(
                QRCodeLevel.L to "L",
                QRCodeLevel.M to "M",
                QRCodeLevel.Q to "Q",
                QRCodeLevel.H to "H"
            )[value] as String
        }

        fun textWidthTypeToString(value: TextWidthType): String {
            return mapOf(
                TextWidthType.Half to "Half",
                TextWidthType.Full to "Full"
            )[value] as String
        }

        fun textAlignmentToString(value: TextAlignment): String {
            return mapOf(
                TextAlignment.Left to "Left",
                TextAlignment.Center to "Center",
                TextAlignment.Right to "Right"
            )[value] as String
        }

        /**
         * None is a listed constant with its own text, so choosing no ellipsis still emits a
         * value, "None".
         */
        fun textEllipsizeTypeToString(value: TextEllipsizeType): String {
            return mapOf(
                TextEllipsizeType.None to "None",
                TextEllipsizeType.Start to "Start",
                TextEllipsizeType.Middle to "Middle",
                TextEllipsizeType.End to "End"
            )[value] as String
        }

        /**
         * GoneWhenEmpty and Always are the only entries; each keeps its full constant name.
         */
        fun textPrintTypeToString(value: TextPrintType): String {
            return mapOf(
                TextPrintType.GoneWhenEmpty to "GoneWhenEmpty",
                TextPrintType.Always to "Always"
            )[value] as String
        }

        /**
         * X1_5 is emitted with its underscore, not rewritten with a decimal point.
         */
        fun baseMagnificationToString(value: BaseMagnification): String {
            return mapOf(
                BaseMagnification.Standard to "Standard",
                BaseMagnification.X1_5 to "X1_5"
            )[value] as String
        }

        /**
         * Unlike the other tables, these strings differ from the constant names: No1 is emitted as
         * "No.1" and No2 as "No.2", so the enum's name could not stand in for this table.
         */
        fun drawerChannelToString(value: Channel): String {
            return mapOf(
                Channel.No1 to "No.1",
                Channel.No2 to "No.2"
            )[value] as String
        }

        /**
         * The buzzer enum shares the simple name Channel with the imported drawer enum, so it is
         * written with its full package. It maps to the same "No.1" and "No.2" texts.
         */
        fun buzzerChannelToString(value: com.starmicronics.stario10.starxpandcommand.buzzer.Channel): String {
            return mapOf(
                com.starmicronics.stario10.starxpandcommand.buzzer.Channel.No1 to "No.1",
                com.starmicronics.stario10.starxpandcommand.buzzer.Channel.No2 to "No.2"
            )[value] as String
        }

        /**
         * Area1 and Area2 are emitted under their constant names.
         */
        fun soundStorageAreaToString(value: SoundStorageArea): String {
            return mapOf(
                SoundStorageArea.Area1 to "Area1",
                SoundStorageArea.Area2 to "Area2"
            )[value] as String
        }

        /**
         * The display enum is written with its full package because its simple name clashes with
         * the imported printer enum.
         */
        fun displayInternationalCharacterTypeToString(
            value: com.starmicronics.stario10.starxpandcommand.display.InternationalCharacterType
        ): String {
            // Holds 14 entries, Usa through Korea, without the printer-only ones such as Ireland
            // or Legal; a display constant outside this list makes the cast throw.
            return mapOf(
                com.starmicronics.stario10.starxpandcommand.display.InternationalCharacterType.Usa to "Usa",
                com.starmicronics.stario10.starxpandcommand.display.InternationalCharacterType.France to "France",
                com.starmicronics.stario10.starxpandcommand.display.InternationalCharacterType.Germany to "Germany",
                com.starmicronics.stario10.starxpandcommand.display.InternationalCharacterType.UK to "UK",
                com.starmicronics.stario10.starxpandcommand.display.InternationalCharacterType.Denmark to "Denmark",
                com.starmicronics.stario10.starxpandcommand.display.InternationalCharacterType.Sweden to "Sweden",
                com.starmicronics.stario10.starxpandcommand.display.InternationalCharacterType.Italy to "Italy",
                com.starmicronics.stario10.starxpandcommand.display.InternationalCharacterType.Spain to "Spain",
                com.starmicronics.stario10.starxpandcommand.display.InternationalCharacterType.Japan to "Japan",
                com.starmicronics.stario10.starxpandcommand.display.InternationalCharacterType.Norway to "Norway",
                com.starmicronics.stario10.starxpandcommand.display.InternationalCharacterType.Denmark2 to "Denmark2",
                com.starmicronics.stario10.starxpandcommand.display.InternationalCharacterType.Spain2 to "Spain2",
                com.starmicronics.stario10.starxpandcommand.display.InternationalCharacterType.LatinAmerica to "LatinAmerica",
                com.starmicronics.stario10.starxpandcommand.display.InternationalCharacterType.Korea to "Korea"
            )[value] as String
        }

        /**
         * Emits the same five names as the printer encoding table, for the display package's own
         * enum.
         */
        fun displayCharacterEncodingTypeToString(
            value: com.starmicronics.stario10.starxpandcommand.display.CharacterEncodingType
        ): String {
            return mapOf(
                com.starmicronics.stario10.starxpandcommand.display.CharacterEncodingType.Japanese to "Japanese",
                com.starmicronics.stario10.starxpandcommand.display.CharacterEncodingType.SimplifiedChinese to "SimplifiedChinese",
                com.starmicronics.stario10.starxpandcommand.display.CharacterEncodingType.TraditionalChinese to "TraditionalChinese",
                com.starmicronics.stario10.starxpandcommand.display.CharacterEncodingType.Korean to "Korean",
                com.starmicronics.stario10.starxpandcommand.display.CharacterEncodingType.CodePage to "CodePage"
            )[value] as String
        }

        /**
         * On, Blink and Off keep their constant names.
         */
        fun cursorStateToString(value: CursorState): String {
            return mapOf(
                CursorState.On to "On",
                CursorState.Blink to "Blink",
                CursorState.Off to "Off"
            )[value] as String
        }

        /**
         * Seven steps around Default, with the direction spelled out as Plus or Minus in each
         * name.
         */
        fun contrastToString(value: Contrast): String {
            return mapOf(
                Contrast.Plus3 to "Plus3",
                Contrast.Plus2 to "Plus2",
                Contrast.Plus1 to "Plus1",
                Contrast.Default to "Default",
                Contrast.Minus1 to "Minus1",
                Contrast.Minus2 to "Minus2",
                Contrast.Minus3 to "Minus3"
            )[value] as String
        }

        /**
         * Single and Double are the only entries.
         */
        fun lineStyleToString(value: LineStyle): String {
            return mapOf(
                LineStyle.Single to "Single",
                LineStyle.Double to "Double"
            )[value] as String
        }

        /**
         * Presenter LEDs use the imported LedType; the bezel enum of the same simple name has its
         * own table below.
         */
        fun presenterLedTypeToString(value: LedType): String {
            return mapOf(
                LedType.Holding to "Holding",
                LedType.Error to "Error",
                LedType.Idle to "Idle"
            )[value] as String
        }

        /**
         * Written with its full package to avoid the clash with the presenter LedType. It emits
         * the same three words, Holding, Error and Idle.
         */
        fun bezelLedTypeToString(value: com.starmicronics.stario10.starxpandcommand.bezel.LedType): String {
            return mapOf(
                com.starmicronics.stario10.starxpandcommand.bezel.LedType.Holding to "Holding",
                com.starmicronics.stario10.starxpandcommand.bezel.LedType.Error to "Error",
                com.starmicronics.stario10.starxpandcommand.bezel.LedType.Idle to "Idle"
            )[value] as String
        }

        /**
         * Private extension, used here only by integerListToString. The transform turns each
         * element into text before the join, and the brackets surround the whole result, so an
         * empty list still gives "[]".
         */
        private fun <T> List<T>.joinWithBrackets(transform: (T) -> CharSequence) =
            "[${this.joinToString(separator = ", ", transform = transform)}]"
    }
}
