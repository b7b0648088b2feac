/*
 * Builds the top-level command map of title, version and documents, and turns it into a string
 * with JsonWriter. An optional pre-setting goes ahead of the documents only while getCommands
 * runs.
 */
package com.starmicronics.stario10.starxpandcommand

import com.starmicronics.stario10.internal.starxpandcommand.json.JsonWriter

class StarXpandCommandBuilder {
    companion object {
        private const val VERSION = "1.0.0"
    }

    private val parameters = linkedMapOf<String, Any>(
        "title" to "StarXpandCommand",
        "version" to VERSION,
        "contents" to arrayListOf<Any>(),
    )
    private var preSetting: PreSettingBuilder? = null

    /**
     * The document's map is stored by reference, unlike in PrinterBuilder.add, so later changes to
     * the DocumentBuilder show up in later getCommands output.
     */
    fun addDocument(builder: DocumentBuilder): StarXpandCommandBuilder {
        (this.parameters["contents"] as MutableList<Map<String, Any>>).add(builder.parameters)
        return this
    }

    fun getCommands(): String {
        val contents = this.parameters["contents"] as MutableList<Map<String, Any>>

        // If presetting exists, insert it temporarily
        preSetting?.let { setting ->
            contents.add(0, setting.parameters)
        }

        val result = JsonWriter().serializeMap(this.parameters)

        // Restore list state to avoid accumulation
        if (preSetting != null) {
            contents.removeAt(0)
        }

        return result
    }

    fun getPreSetting(): PreSettingBuilder? {
        return preSetting
    }

    fun setPreSetting(preSetting: PreSettingBuilder?) {
        this.preSetting = preSetting
    }
}
