/*
 * Suspends until the printer finishes printing the given command string.
 */
package cradle.cube.pos

import com.starmicronics.stario10.StarPrinter

internal suspend fun printDisplayCommand(printer: StarPrinter, command: String) {
    printer.printAsync(command).await()
}
