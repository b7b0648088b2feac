/*
 * Builds a left-aligned receipt from the text with a partial cut, prints it on the named port,
 * then resolves or rejects the plugin call on the main dispatcher. On any exception it logs the
 * error and resets the shared printer for that port before rejecting.
 */
package cradle.cube.pos

import android.util.Log
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import com.starmicronics.stario10.starxpandcommand.DocumentBuilder
import com.starmicronics.stario10.starxpandcommand.PrinterBuilder
import com.starmicronics.stario10.starxpandcommand.StarXpandCommandBuilder
import com.starmicronics.stario10.starxpandcommand.printer.Alignment
import com.starmicronics.stario10.starxpandcommand.printer.CutType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun StarprntPlugin.runPrintTest(text: String, portName: String, call: PluginCall) {
    try {
        // The two trailing newlines feed the paper past the text before the cut.
        val builder = PrinterBuilder()
            .styleAlignment(Alignment.Left)
            .actionPrintText("$text\n\n")
            .actionCut(CutType.Partial)
        val document = DocumentBuilder().addPrinter(builder)
        val commands = StarXpandCommandBuilder().addDocument(document).getCommands()
        withPrinter(portName) { printer -> printer.printAsync(commands).await() }
        // This point is reached only after printAsync completes without throwing.
        withContext(Dispatchers.Main) {
            val ret = JSObject()
            ret.put("success", true)
            call.resolve(ret)
        }
    } catch (e: Exception) {
        Log.e(TAG, "printTest error", e)
        resetSharedPrinter(portName)
        withContext(Dispatchers.Main) {
            call.reject(e.message ?: "printTest failed")
        }
    }
}
