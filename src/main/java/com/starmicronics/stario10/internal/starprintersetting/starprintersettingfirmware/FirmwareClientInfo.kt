/*
 * Builds a JSON log record titled "StarFirmwareUpdateLog". It pairs host device and app details,
 * gathered once at construction, with the printer details passed in, and toJson serializes both
 * through JsonWriter.
 */
package com.starmicronics.stario10.internal.starprintersetting.starprintersettingfirmware

import android.content.Context
import android.os.Build
import com.starmicronics.stario10.internal.starxpandcommand.json.JsonWriter
import java.time.ZoneId
import java.util.Locale

internal class FirmwareClientInfo(private val printerInfo: PrinterInfo, val context: Context) {

    private val title: String = "StarFirmwareUpdateLog"
    private val version: String = "1.0.0"
    private val hostInfo: HostInfo

    init {
        // A labelRes of 0 means the app has no label resource, so the package name is used
        // instead.
        val appInfo: String = if(context.applicationInfo.labelRes != 0) {
            context.getString(context.applicationInfo.labelRes)
        } else {
            context.applicationInfo.packageName
        }
        val model: String = Build.MODEL
        // The release is appended with no space, so release "14" gives "Android14".
        val os: String = "Android${Build.VERSION.RELEASE}"
        val language: String = Locale.getDefault().language
        val timeZone = ZoneId.systemDefault().id

        hostInfo = HostInfo(appInfo, model, os, language, timeZone)
    }

    internal fun toJson(): String {
        return JsonWriter().serializeMap(mapOf(
            "title" to title,
            "version" to version,
            "hostInfo" to hostInfo.toMap(),
            "printerInfo" to printerInfo.toMap()
        ))
    }
}
