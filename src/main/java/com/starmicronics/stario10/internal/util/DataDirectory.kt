package com.starmicronics.stario10.internal.util

import android.content.Context
import java.io.File

/**
 * Android removes filesDir with the app on uninstall, and other apps cannot read it.
 */
internal object DataDirectory {
    /**
     * The app's private files directory, where the SDK keeps its logs and stored identifiers.
     */
    fun getDataDirectory(context: Context): File = context.filesDir
}
