package cradle.cube.pos

import android.util.Log
import com.starmicronics.stario10.StarPrinter

/**
 * Best-effort close of an old StarPrinter. Errors are logged and
 * swallowed.
 */
internal suspend fun closeOldPrinter(plugin: StarprntPlugin, oldPrinter: StarPrinter) {
    try {
        // A failed close only logs a warning, so replacing the listener is never blocked.
        oldPrinter.closeAsync().await()
    } catch (e: Exception) {
        Log.w(plugin.TAG, "Error while closing old barcode printer", e)
    }
}
