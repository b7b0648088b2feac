/*
 * Holds descriptive metadata for a spool job and converts it to and from a flat JSON object. parse
 * starts from defaults and overwrites only the fields whose keys appear with string values. toJson
 * always writes all seven keys under the same names parse reads, so a round trip keeps every
 * field.
 */
package com.starmicronics.stario10.internal.spooler

import com.starmicronics.stario10.internal.starxpandcommand.json.JsonParser
import com.starmicronics.stario10.internal.starxpandcommand.json.JsonWriter

@Suppress("CanBeParameter", "MemberVisibilityCanBePrivate")
internal class SpoolJobAdditionalInfo(
    var title: String = "StarSpoolJobSettingsAdditionalInfo",
    var version: String = "1.0.0",
    var note: String,
    var appInfo: String,
    var hostModel: String,
    var hostOS: String,
    var hostIP: String
) {

    companion object Parser {
        fun parse(json: String): SpoolJobAdditionalInfo {
            // Title and version keep their constructor defaults and the other fields start empty,
            // so any missing key leaves that value in place.
            val result = SpoolJobAdditionalInfo(note = "", appInfo = "", hostModel = "", hostOS = "", hostIP = "")

            val jsonParser = JsonParser()
            try {
                val root = jsonParser.parse(json = json)

                // A top-level array or scalar is ignored, giving the defaults.
                if (root is Map<*, *>) {
                    for ((key, value) in root) {
                        // Non-string values are skipped, not converted: {"version": 2} leaves
                        // version at "1.0.0".
                        if (value !is String) {
                            continue
                        }

                        when (key) {
                            "title" -> {
                                result.title = value
                            }
                            "version" -> {
                                result.version = value
                            }
                            "note" -> {
                                result.note = value
                            }
                            "app_info" -> {
                                result.appInfo = value
                            }
                            "host_model" -> {
                                result.hostModel = value
                            }
                            "host_OS" -> {
                                result.hostOS = value
                            }
                            "host_IP" -> {
                                result.hostIP = value
                            }
                            else -> {
                                // no-op
                            }
                        }

                    }
                }

            } catch (e: Exception) {
                // no-op
            }

            // Parser errors are caught and dropped, so malformed JSON returns the defaults instead
            // of failing.
            return result
        }

        /**
         * Same result as parse; both names lead to one implementation.
         */
        fun fromJson(json: String): SpoolJobAdditionalInfo = parse(json)
    }

    fun toJson(): String {
        val writer = JsonWriter()
        val source = mutableMapOf<String, Any>()
        source["title"] = title
        source["version"] = version
        source["note"] = note
        source["app_info"] = appInfo
        source["host_model"] = hostModel
        source["host_OS"] = hostOS
        source["host_IP"] = hostIP

        return writer.serializeMap(parameter = source)
    }
}
