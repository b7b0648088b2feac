/*
 * Checks the StarXpand JSON the builders produce for printer, drawer and display documents. It
 * also covers string escaping, a JsonWriter-to-JsonParser round trip, and how ImageParameter turns
 * a bitmap into a 1-bit Base64 source. Each expectation is one device block inside the fixed
 * envelope that expected supplies.
 */
package com.starmicronics.stario10.starxpandcommand

import android.graphics.Bitmap
import android.graphics.Color
import android.util.Base64
import com.starmicronics.stario10.internal.starxpandcommand.ValueFormatter
import com.starmicronics.stario10.internal.starxpandcommand.json.JsonParser
import com.starmicronics.stario10.internal.starxpandcommand.json.JsonWriter
import com.starmicronics.stario10.starxpandcommand.display.CharacterEncodingType
import com.starmicronics.stario10.starxpandcommand.display.PositionParameter
import com.starmicronics.stario10.starxpandcommand.drawer.Channel
import com.starmicronics.stario10.starxpandcommand.drawer.OpenParameter
import com.starmicronics.stario10.starxpandcommand.printer.Alignment
import com.starmicronics.stario10.starxpandcommand.printer.CutType
import com.starmicronics.stario10.starxpandcommand.printer.ImageParameter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Robolectric supplies the Android Bitmap, Color and Base64 classes that the image test uses.
 */
@RunWith(RobolectricTestRunner::class)
class StarXpandCommandBuilderTest {
    /** The command text of one document, without the writer's line breaks and indents. */
    private fun commands(document: DocumentBuilder) =
        StarXpandCommandBuilder().addDocument(document).getCommands().replace(Regex("\n\t*"), "")

    /**
     * The title, version and single Document category are fixed; device is spliced into its
     * contents.
     */
    private fun expected(device: String) =
        """{"title": "StarXpandCommand","version": "1.0.0","contents": [{"category": "Document","contents": [$device]}]}"""

    @Test
    fun appDocuments() {
        // printTest, openDrawer and showCustomerText, built as the app builds them.
        val printer = PrinterBuilder().styleAlignment(Alignment.Left).actionPrintText("Hello\n\n").actionCut(CutType.Partial)
        // Each builder call becomes one method object, in call order. The printer block also
        // carries an empty parameters array.
        assertEquals(expected("""{"category": "Printer","parameters": [],"contents": [""" +
            """{"method": "Style.Alignment","parameter": {"position": "Left"}},""" +
            """{"method": "Action.Print.Text","parameter": {"content": "Hello\n\n"}},""" +
            """{"method": "Action.Cut","parameter": {"type": "Partial"}}]}"""), commands(DocumentBuilder().addPrinter(printer)))

        val drawer = DrawerBuilder()
            .actionOpen(OpenParameter().setChannel(Channel.No1).setOnTime(200))
            .actionOpen(OpenParameter().setChannel(Channel.No2).setOnTime(200))
        // Channel No1 is written as No.1, and the on-time stays 200, unlike the rendered drawer
        // bytes.
        assertEquals(expected("""{"category": "Drawer","contents": [""" +
            """{"method": "Action.Open","parameter": {"channel": "No.1","on_time": 200}},""" +
            """{"method": "Action.Open","parameter": {"channel": "No.2","on_time": 200}}]}"""), commands(DocumentBuilder().addDrawer(drawer)))

        val display = DisplayBuilder().styleCharacterEncoding(CharacterEncodingType.TraditionalChinese).actionClearAll()
        display.styleCursorPositionTo(PositionParameter(0, 0)).actionShowText("總計")
        display.styleCursorPositionTo(PositionParameter(0, 1)).actionShowText("Total 12")
        assertEquals(expected("""{"category": "Display","contents": [""" +
            """{"method": "Style.CharacterEncoding","parameter": {"type": "TraditionalChinese"}},""" +
            """{"method": "Action.Clear.All","parameter": {}},""" +
            """{"method": "Style.CursorPositionTo","parameter": {"x": 0,"y": 0}},""" +
            """{"method": "Action.Show.Text","parameter": {"content": "總計"}},""" +
            """{"method": "Style.CursorPositionTo","parameter": {"x": 0,"y": 1}},""" +
            """{"method": "Action.Show.Text","parameter": {"content": "Total 12"}}]}"""), commands(DocumentBuilder().addDisplay(display)))
    }

    @Test
    fun textIsEscapedForTheJsonString() {
        val display = DisplayBuilder().actionShowText("a\\b \"c\"\td")
        // Backslash, quote and tab come out as \\, \" and \t.
        assertEquals(expected("""{"category": "Display","contents": [""" +
            """{"method": "Action.Show.Text","parameter": {"content": "a\\b \"c\"\td"}}]}"""), commands(DocumentBuilder().addDisplay(display)))

        // One CRLF line break gives one \n; a backslash byte is doubled.
        val crlf = DisplayBuilder().actionShowText("a\r\nb")
        assertEquals(expected("""{"category": "Display","contents": [""" +
            """{"method": "Action.Show.Text","parameter": {"content": "a\nb"}}]}"""), commands(DocumentBuilder().addDisplay(crlf)))
        assertEquals("""a\\nb\"\u000A""", ValueFormatter.byteArrayToEscapedString("a\\nb\"\n".toByteArray()))
    }

    @Test
    fun writerOutputIsParsedBack() {
        // Serializes with JsonWriter and parses back with JsonParser; equality with the input map
        // means nothing was lost.
        fun roundTrip(value: Map<String, Any>) = JsonParser().parse(JsonWriter().serializeMap(value))
        // A nested array holding an array, then a sibling array.
        val nested = mapOf("a" to listOf(listOf("x")), "b" to listOf("y"))
        assertEquals(nested, roundTrip(nested))
        // Brackets inside a string before a block.
        val bracketed = mapOf("n" to "a]b[", "c" to listOf("z"))
        assertEquals(bracketed, roundTrip(bracketed))
        // Empty arrays, written on two lines or on one.
        val empty = mapOf("e" to listOf<String>(), "f" to "g")
        assertEquals(empty, roundTrip(empty))
        // A bare empty array at the top level parses to an empty list.
        assertEquals(listOf<Any>(), JsonParser().parse("[]"))
    }

    @Test
    fun imageIsPaddedToWholeBytesAndPackedOneBitPerDot() {
        // 10x2 dots, left half black, right half transparent (white paper): each row is
        // 11111000 00000000 once padded to 16 dots.
        val bitmap = Bitmap.createBitmap(10, 2, Bitmap.Config.ARGB_8888)
        // Columns 0 to 4 are black and columns 5 to 9 are left transparent.
        for (x in 0 until 5) for (y in 0 until 2) bitmap.setPixel(x, y, Color.BLACK)
        // Diffusion is off here; the gray case below leaves it at its default.
        val image = ImageParameter(bitmap, 10).setEffectDiffusion(false)
        // F8 is 11111000 for the five black dots, then 00 for the rest. Two rows give four bytes,
        // and the width of 16 is 10 rounded up to whole bytes.
        val source = Base64.encodeToString(byteArrayOf(0xF8.toByte(), 0, 0xF8.toByte(), 0), Base64.NO_WRAP)
        assertEquals(expected("""{"category": "Printer","parameters": [],"contents": [""" +
            """{"method": "Action.Print.Image","parameter": {"source": "$source","width": 16,"height": 2}}]}"""),
            commands(DocumentBuilder().addPrinter(PrinterBuilder().actionPrintImage(image))))

        // Error diffusion turns an even mid gray into a checkerboard.
        val gray = Bitmap.createBitmap(8, 2, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(128, 128, 128)) }
        val dithered = PrinterBuilder().actionPrintImage(ImageParameter(gray, 8))
        // 0x55 is 01010101 and 0xAA is 10101010. Eight dots give one byte per row, and each row is
        // offset by one dot. Only the source is checked.
        assertTrue(commands(DocumentBuilder().addPrinter(dithered)).contains(
            "\"source\": \"${Base64.encodeToString(byteArrayOf(0x55, 0xAA.toByte()), Base64.NO_WRAP)}\""))
    }
}
