/*
 * Builds documents with the public builders and renders them through StarXpandCommandParser for
 * mC_Print3. The output is compared with expected StarPRNT and ESC/POS sequences built by bytes.
 * The remaining tests check that an unknown method, an unencodable character and the StarGraphic
 * emulation each throw, and that a template's fields are filled from JSON field data.
 */
package com.starmicronics.stario10.internal.starxpandcommand

import com.starmicronics.stario10.StarIO10ArgumentException
import com.starmicronics.stario10.StarIO10ErrorCode
import com.starmicronics.stario10.StarIO10UnsupportedModelException
import com.starmicronics.stario10.StarPrinterEmulation
import com.starmicronics.stario10.StarPrinterModel
import com.starmicronics.stario10.starxpandcommand.DisplayBuilder
import com.starmicronics.stario10.starxpandcommand.DocumentBuilder
import com.starmicronics.stario10.starxpandcommand.DrawerBuilder
import com.starmicronics.stario10.starxpandcommand.PrinterBuilder
import com.starmicronics.stario10.starxpandcommand.StarXpandCommandBuilder
import com.starmicronics.stario10.starxpandcommand.display.CharacterEncodingType
import com.starmicronics.stario10.starxpandcommand.display.PositionParameter
import com.starmicronics.stario10.starxpandcommand.drawer.Channel
import com.starmicronics.stario10.starxpandcommand.drawer.OpenParameter
import com.starmicronics.stario10.starxpandcommand.printer.Alignment
import com.starmicronics.stario10.starxpandcommand.printer.CutType
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Renders through the native stand-ins (stubs/native), loaded from java.library.path as the code does. */
@RunWith(RobolectricTestRunner::class)
class StarXpandCommandParserTest {
    private fun commands(document: DocumentBuilder) = StarXpandCommandBuilder().addDocument(document).getCommands()

    /**
     * With template null, data is the document JSON. With a template, data is the field JSON that
     * fills it.
     */
    private fun render(emulation: StarPrinterEmulation, data: String, template: String? = null) =
        StarXpandCommandParser(emulation, StarPrinterModel.mC_Print3).render(data, template).toByteArray()

    /**
     * Strings add their bytes in the default charset and byte arrays are added whole. Any other
     * part is cast to Int and cut to its low byte.
     */
    private fun bytes(vararg parts: Any) = parts.flatMap {
        when (it) { is String -> it.toByteArray().asList(); is ByteArray -> it.asList(); else -> listOf((it as Int).toByte()) }
    }.toByteArray()

    private fun printTest(text: String) = commands(DocumentBuilder().addPrinter(
        PrinterBuilder().styleAlignment(Alignment.Left).actionPrintText("$text\n\n").actionCut(CutType.Partial)
    ))

    @Test
    fun appDocumentsRenderTextCutDrawerAndDisplay() {
        val ch1 = OpenParameter().setChannel(Channel.No1).setOnTime(200)
        val ch2 = OpenParameter().setChannel(Channel.No2).setOnTime(200)
        val openDrawer = commands(DocumentBuilder().addDrawer(DrawerBuilder().actionOpen(ch1).actionOpen(ch2)))
        val display = DisplayBuilder().styleCharacterEncoding(CharacterEncodingType.TraditionalChinese).actionClearAll()
        display.styleCursorPositionTo(PositionParameter(0, 0)).actionShowText("合計")
        display.styleCursorPositionTo(PositionParameter(0, 1)).actionShowText("$1")

        // Left alignment becomes 1B 1D 61 00, the text passes through unchanged, and the partial
        // cut becomes 1B 64 03.
        assertArrayEquals(bytes(0x1b, 0x1d, "a", 0, "Hi\n\n", 0x1b, "d", 3), render(StarPrinterEmulation.StarPRNT, printTest("Hi")))
        // The on-time of 200 becomes 20 here and 100 in the ESC/POS form below. Channel No1 ends
        // in 07 and channel No2 in 1A.
        assertArrayEquals(bytes(0x1b, 7, 20, 20, 7, 0x1b, 7, 20, 20, 0x1a), render(StarPrinterEmulation.StarPRNT, openDrawer))
        // Cursor positions (0,0) and (0,1) are sent one-based, as 1 1 and 1 2. The Chinese text
        // goes out in Big5.
        assertArrayEquals(
            bytes(0x1b, "=", 2, 0x1c, "&", 0x0c, 0x1f, "$", 1, 1, "合計".toByteArray(charset("Big5")), 0x1f, "$", 1, 2, "$1", 0x1b, "=", 1),
            render(StarPrinterEmulation.StarPRNT, commands(DocumentBuilder().addDisplay(display)))
        )
        assertArrayEquals(bytes(0x1b, "a", 0, "Hi\n\n", 0x1d, "V", 0x42, 0), render(StarPrinterEmulation.EscPos, printTest("Hi")))
        assertArrayEquals(bytes(0x1b, "p", 0, 100, 100, 0x1b, "p", 1, 100, 100), render(StarPrinterEmulation.EscPos, openDrawer))
    }

    @Test
    fun whatCannotBeRenderedIsAnError() {
        // Renames the cut method to one the parser does not know.
        val unknown = printTest("Hi").replace("Action.Cut", "Action.Fly")
        assertThrows(StarIO10ArgumentException::class.java) { render(StarPrinterEmulation.StarPRNT, unknown) }
        // U+00FF in the text throws an argument error under StarPRNT.
        assertThrows(StarIO10ArgumentException::class.java) { render(StarPrinterEmulation.StarPRNT, printTest("\u00ff")) }
        assertThrows(StarIO10UnsupportedModelException::class.java) { render(StarPrinterEmulation.StarGraphic, printTest("Hi")) }
    }

    @Test
    fun templateFieldsAreFilledAndBadFieldDataThrows() {
        val template = printTest("Total \${total} \${name}")
        // The number 1200 prints without decimals, and the JSON-escaped quotes come out as plain
        // quote characters.
        val filled = render(StarPrinterEmulation.StarPRNT, """{"total": 1200, "name": "\"A\""}""", template)
        assertArrayEquals(bytes(0x1b, 0x1d, "a", 0, "Total 1200 \"A\"\n\n", 0x1b, "d", 3), filled)

        // Field data that is not valid JSON fails with InvalidTemplate and a fixed message.
        val e = assertThrows(StarIO10ArgumentException::class.java) { render(StarPrinterEmulation.StarPRNT, "{total", template) }
        assertEquals(StarIO10ErrorCode.InvalidTemplate, e.errorCode)
        assertEquals("Field data is Invalid JSON format.", e.message)
    }
}
