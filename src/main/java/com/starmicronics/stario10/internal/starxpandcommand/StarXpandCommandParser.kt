/*
 * Renders a StarXpand command string into printer bytes through native functions. The constructor
 * turns the emulation and model into fixed names. It logs and throws StarIO10UnknownException for
 * the Unknown emulation or for a model that getModelName cannot name, so every constructed parser
 * holds both names. render loads the native library and then calls a with the data and both names.
 * When a template is given, it first calls b with the template and data, then passes the command
 * from that result to a.
 */
package com.starmicronics.stario10.internal.starxpandcommand

import com.starmicronics.stario10.StarIO10UnknownException
import com.starmicronics.stario10.StarPrinterEmulation
import com.starmicronics.stario10.StarPrinterModel
import com.starmicronics.stario10.internal.ExceptionThrower
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.log.LogHelper
import com.starmicronics.stario10.internal.printerspec.getModelName

internal class StarXpandCommandParser(emulation: StarPrinterEmulation, model: StarPrinterModel) {
    private val emulationName = when(emulation) {
        StarPrinterEmulation.EscPos -> "EscPos"
        StarPrinterEmulation.EscPosMobile -> "EscPosMobile"
        StarPrinterEmulation.StarDot -> "StarDot"
        StarPrinterEmulation.StarLine -> "StarLine"
        StarPrinterEmulation.StarGraphic -> "StarGraphic"
        StarPrinterEmulation.StarPRNT -> "StarPRNT"
        StarPrinterEmulation.Unknown -> {
            val exception = StarIO10UnknownException(StarIO10ErrorMessage.unexpectedStateMessage)
            LogHelper.getLogger(this).log { LogHelper.describe(exception) }
            throw exception
        }
    }

    /**
     * A null from getModelName takes the Elvis branch, which logs and throws instead of storing a
     * null name.
     */
    private val modelName = getModelName(model) ?: run {
        val exception = StarIO10UnknownException(StarIO10ErrorMessage.unexpectedStateMessage)
        LogHelper.getLogger(this).log { LogHelper.describe(exception) }
        throw exception
    }

    fun render(data: String, template: String?): List<Byte> {
        // The JVM ignores repeat loads of a library already loaded by the same class loader, so
        // running this on every render only repeats a no-op.
        System.loadLibrary("StarXpandCommandParser")

        val bytes = when (template) {
            null -> a(data, emulationName, modelName)
            else -> b(template, data)
                .run {
                    // Any id other than -1 goes to ExceptionThrower with its code and message id
                    // before a is called.
                    if (errorTypeId != -1) {
                        ExceptionThrower.throwException(errorTypeId, errorCode, errorMessageId)
                    }
                    a(command, emulationName, modelName)
                }
        }

        return bytes.toList()
    }

    private external fun b(command: String, fieldData: String): CommandResult

    private external fun a(command: String, emulation: String, model: String): ByteArray
}
