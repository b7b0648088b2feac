/*
 * Sends the raw bytes as a list and suspends until printing completes.
 */
package cradle.cube.pos

import com.starmicronics.stario10.StarPrinter

internal suspend fun printRawData(printer: StarPrinter, data: ByteArray) {
    printer.printRawDataAsync(data.toList()).await()
}
