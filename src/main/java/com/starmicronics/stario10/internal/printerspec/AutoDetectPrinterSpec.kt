/*
 * Works out which command set a Bluetooth-connected printer speaks by sending probe commands and
 * sorting the raw reply bytes. doConnect first asks probeCommandSupport whether the printer
 * answers two status-back requests. If it does, readEscPosInfo parses the next identification
 * reply and takes the emulation from the model. Otherwise probeEscPosMobile sends version and
 * real-time status requests, and it picks ESC/POS or ESC/POS Mobile from the reply length and flag
 * bits. All steps share one timeout budget, and each probe discards pending input before it
 * writes.
 */
package com.starmicronics.stario10.internal.printerspec

import com.starmicronics.stario10.StarIO10BadResponseException
import com.starmicronics.stario10.StarIO10CommunicationException
import com.starmicronics.stario10.StarIO10UnknownException
import com.starmicronics.stario10.StarPrinterEmulation
import com.starmicronics.stario10.StarPrinterModel
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.command.MiscCommands
import com.starmicronics.stario10.internal.commandparser.EmulationEnabledParser
import com.starmicronics.stario10.internal.commandparser.ParseStatus
import com.starmicronics.stario10.internal.commandparser.PaperStatusParser
import com.starmicronics.stario10.internal.commandparser.PrinterStatusParser
import com.starmicronics.stario10.internal.commandparser.AutoStatusParser
import com.starmicronics.stario10.internal.commandparser.StarPrinterPrefixParser
import com.starmicronics.stario10.internal.commandparser.VersionParser
import com.starmicronics.stario10.internal.log.LogHelper
import com.starmicronics.stario10.internal.printerinformation.ModelDetectionInformation
import com.starmicronics.stario10.internal.rawport.BluetoothPort
import com.starmicronics.stario10.internal.rawport.RawPort
import com.starmicronics.stario10.internal.util.BitFlags
import com.starmicronics.stario10.internal.util.PortResponseReader
import com.starmicronics.stario10.internal.util.StopWatch

internal class AutoDetectPrinterSpec(port: BluetoothPort) : AbstractPrinterSpec(port) {

    private val streamPort = port

    /**
     * Narrowed to BluetoothPort; it returns the same port object that the base class stores.
     */
    override val rawPort: BluetoothPort
        get() = streamPort

    /**
     * Returns an Unknown model and emulation when the identification reply is malformed, while a
     * timeout during sorting throws instead.
     */
    private fun probeEscPosMobile(port: RawPort, timeout: Int): Pair<ModelDetectionInformation, StarPrinterEmulation> {
        val stopWatch = StopWatch().apply { startIfStopped() }
        // Bytes already received are dropped before the probe commands are written.
        port.discardInput()

        val commands = mutableListOf<Byte>()
        commands += MiscCommands.StatusReadCommands.readVersion().toList()
        commands += MiscCommands.AutoStatusCommands.buildDleEotCommand(MiscCommands.AutoStatusCommands.AutoStatusCount.N3).toList()
        commands += MiscCommands.AutoStatusCommands.buildDleEotCommand(MiscCommands.AutoStatusCommands.AutoStatusCount.N2).toList()
        commands += MiscCommands.StatusReadCommands.readStatus().toList()

        port.write(commands, timeout)

        // Two flagged bytes mean ESC/POS Mobile, three bytes mean ESC/POS
        fun determineEmulation(): StarPrinterEmulation {
            val data = mutableListOf<Byte>()

            while (true) {
                // Each read asks for one byte with whatever is left of the budget; for example, a
                // timeout of 2000 after 1500 ms elapsed gives 500.
                data += port.readWithTimeout(1, timeout - stopWatch.elapsedMillis.toInt())

                // If either of the first two bytes lacks the flag, the loop reads a third byte,
                // which settles on EscPos.
                if (data.size == 2) {
                    val byte0 = BitFlags(data[0])
                    val byte1 = BitFlags(data[1])

                    if (byte0.contains(BitFlags.bit32) && byte1.contains(BitFlags.bit32)) {
                        return StarPrinterEmulation.EscPosMobile
                    }
                }

                if (data.size == 3) {
                    return StarPrinterEmulation.EscPos
                }

                // Checked after each byte, so the loop ends with an exception once elapsed time
                // passes timeout.
                if (stopWatch.elapsedMillis > timeout) {
                    val exception = StarIO10CommunicationException(StarIO10ErrorMessage.RequestTimedOut.errorMessage)
                    LogHelper.getLogger(this).error { LogHelper.formatThrowable(exception) }

                    throw exception
                }
            }
        }

        val result = determineEmulation()
        val infoHolder = when (result) {
            StarPrinterEmulation.EscPos -> StarPrinterPrefixParser()
            StarPrinterEmulation.EscPosMobile -> VersionParser()
            else -> {
                val exception = StarIO10UnknownException(StarIO10ErrorMessage.unexpectedStateMessage)
                LogHelper.getLogger(this).error { LogHelper.formatThrowable(exception) }

                throw exception
            }
        }

        try {
            // The parser reads from the port after the bytes consumed by determineEmulation, and
            // those bytes are not passed to it.
            PortResponseReader.readResponse(
                port, infoHolder, timeout - stopWatch.elapsedMillis.toInt(),
            )
        } catch (se: StarIO10BadResponseException) {
            // A malformed reply gives Unknown instead of an error, so doConnect still completes.
            // Timeouts and other exceptions propagate.
            return Pair(
                ModelDetectionInformation(StarPrinterModel.Unknown),
                StarPrinterEmulation.Unknown,
            )
        }

        return Pair(infoHolder.printerInfo, result)
    }

    /**
     * Writes nothing first; it parses whatever reply is read next from the port and derives the
     * emulation from the detected model.
     */
    private fun readEscPosInfo(port: RawPort, timeout: Int): Pair<ModelDetectionInformation, StarPrinterEmulation> {
        val parser = StarPrinterPrefixParser()

        try {
            PortResponseReader.readResponse(port, parser, timeout)
        } catch (se: StarIO10BadResponseException) {
            return Pair(
                ModelDetectionInformation(StarPrinterModel.Unknown),
                StarPrinterEmulation.Unknown,
            )
        }

        val printerInfo = parser.printerInfo
        val emulation = printerInfo.model.emulation()

        return Pair(printerInfo, emulation)
    }

    /**
     * Returns true after two complete status-back replies, or after the first one plus two
     * printer-status bytes. Returns false as soon as a byte parses as paper status or is an
     * automatic status header.
     */
    private fun probeCommandSupport(port: RawPort, timeout: Int): Boolean {
        val stopWatch = StopWatch().apply { startIfStopped() }

        port.discardInput()

        // Built from the current emulation, which on a first detection is still the Unknown
        // default.
        val statusParser = EmulationEnabledParser(emulation)
        val printerParser = PrinterStatusParser()
        val paperParser = PaperStatusParser()

        val commands = mutableListOf<Byte>()
        commands += MiscCommands.StatusBackCommands.requestStatusBack().toList()
        commands += MiscCommands.StatusBackCommands.requestStatusBack().toList()
        commands += MiscCommands.StatusReadCommands.readStatus().toList()
        port.write(commands, timeout - stopWatch.elapsedMillis.toInt())

        var statusBackCount = 0
        var printerCount = 0
        lateinit var data: List<Byte>
        val dynamicData = mutableListOf<Byte>()

        while (true) {
            data = port.readWithTimeout(1, timeout - stopWatch.elapsedMillis.toInt())

            // After the first status back, single printer status replies are counted separately
            if (statusBackCount < 1 || printerParser.parse(data, data.size).outcome != ParseStatus.Success) {
                dynamicData += data

                val parseResult = statusParser.parse(dynamicData, dynamicData.size)
                // Incomplete keeps dynamicData, so the next byte extends the same candidate reply.
                if (
                    parseResult.outcome == ParseStatus.Success ||
                    parseResult.outcome == ParseStatus.Incomplete
                ) {
                    if (parseResult.outcome == ParseStatus.Success) {
                        statusBackCount += 1
                        if (statusBackCount == 2) {
                            return true
                        }

                        // Cleared after each success so the second status back is parsed from its
                        // own first byte.
                        dynamicData.clear()
                    }

                    continue
                }

                // Any other result drops the gathered bytes. The current byte alone is then tested
                // as paper status and as an automatic status header.
                dynamicData.clear()

                val paperParseResult = paperParser.parse(data, data.size)
                if (paperParseResult.outcome == ParseStatus.Success) {
                    return false
                }

                if (AutoStatusParser.isHeaderByte(data[0])) {
                    return false
                }
            }
            else {
                printerCount += 1

                if (printerCount == 2) {
                    return true
                }

                continue
            }

            // Reached only for a byte that no parser accepted or rejected, so elapsed time is not
            // checked between bytes that are buffered or counted.
            if (stopWatch.elapsedMillis > timeout) {
                val exception = StarIO10CommunicationException(StarIO10ErrorMessage.RequestTimedOut.errorMessage)
                LogHelper.getLogger(this).error { LogHelper.formatThrowable(exception) }

                throw exception
            }
        }
    }

    override fun doConnect(timeout: Int) {
        val stopWatch = StopWatch().apply { startIfStopped() }

        // Later steps get timeout minus elapsed time; for example, 3000 with 400 ms used leaves
        // 2600 for readEscPosInfo or probeEscPosMobile.
        val connectionResult = if (probeCommandSupport(rawPort, timeout)) {
            readEscPosInfo(rawPort, timeout - stopWatch.elapsedMillis.toInt())
        }
        else {
            probeEscPosMobile(rawPort, timeout - stopWatch.elapsedMillis.toInt())
        }

        // Both fields change only after a step returns, so an exception leaves the previous values
        // in place.
        this.printerInformation = connectionResult.first
        this.emulation = connectionResult.second
    }
}
