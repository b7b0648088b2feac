/*
 * Builds one StarXpand display command from two text lines and hands it to plugin.withPrinter,
 * whose block sends it with printDisplayCommand. The Capacitor call is then resolved, or rejected
 * on any exception, on the main dispatcher.
 */
package cradle.cube.pos

import android.util.Log
import com.getcapacitor.PluginCall
import com.starmicronics.stario10.starxpandcommand.DisplayBuilder
import com.starmicronics.stario10.starxpandcommand.DocumentBuilder
import com.starmicronics.stario10.starxpandcommand.StarXpandCommandBuilder
import com.starmicronics.stario10.starxpandcommand.display.CharacterEncodingType
import com.starmicronics.stario10.starxpandcommand.display.PositionParameter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Renders two lines of Traditional-Chinese text on the customer display.
 *
 * Clears the display first, then positions the cursor at (0,0) and
 * (0,1) — line 1 and line 2 respectively.
 */
internal suspend fun showCustomerText(
    plugin: StarprntPlugin,
    line1: String,
    line2: String,
    portName: String,
    call: PluginCall,
) {
    try {
        // The encoding is set before any text is added, so both lines are sent with it.
        val displayBuilder = DisplayBuilder()
            .styleCharacterEncoding(CharacterEncodingType.TraditionalChinese)
            .actionClearAll()
        displayBuilder.styleCursorPositionTo(PositionParameter(0, 0)).actionShowText(line1)
        displayBuilder.styleCursorPositionTo(PositionParameter(0, 1)).actionShowText(line2)

        // The display builder is wrapped in a document, and getCommands turns that into the
        // command data sent to the printer.
        val documentBuilder = DocumentBuilder().addDisplay(displayBuilder)
        val commands = StarXpandCommandBuilder().addDocument(documentBuilder).getCommands()

        plugin.withPrinter(portName) {
            printDisplayCommand(it, commands)
        }
        // The call is resolved only after withPrinter returns without throwing.
        withContext(Dispatchers.Main) { resolveShowCustomerText(call) }
    } catch (e: Exception) {
        // Exceptions from building, opening or sending all end here.
        Log.e(plugin.TAG, "showCustomerText error", e)
        withContext(Dispatchers.Main) { rejectShowCustomerText(call, e) }
    }
}
