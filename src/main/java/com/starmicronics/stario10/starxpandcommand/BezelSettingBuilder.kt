/*
 * Accumulates bezel setting commands as ordered maps in the internal parameters property. Each
 * call appends one entry, made of a method name and a parameter map, to the shared contents list
 * and returns the same builder so calls can be chained. Entries keep call order, and repeating a
 * call appends another entry instead of replacing the earlier one.
 */
package com.starmicronics.stario10.starxpandcommand

import com.starmicronics.stario10.internal.starxpandcommand.ValueFormatter
import com.starmicronics.stario10.starxpandcommand.bezel.LedAutomaticBlinkParameter

class BezelSettingBuilder {
    /**
     * The unchecked casts in the methods rely on contents being the mutable list created here.
     */
    internal val parameters = linkedMapOf<String, Any>(
        "category" to "Bezel",
        "contents" to mutableListOf<Map<String, Any>>()
    )

    fun settingAutomaticPageLength(enable: Boolean): BezelSettingBuilder {
        parameters["contents"].let { contents ->
            contents as MutableList<Map<String, Any>>

            val params = mutableMapOf<String, Any>()

            params["enable"] = enable

            contents.add(
                mutableMapOf(
                    "method" to "AutomaticPageLength",
                    "parameter" to params
                )
            )
        }
        return this
    }

    fun settingLedAutomaticBlink(parameter: LedAutomaticBlinkParameter): BezelSettingBuilder {
        parameters["contents"].let { contents ->
            contents as MutableList<Map<String, Any>>

            val params = mutableMapOf<String, Any>()

            // Only the type is turned into a string by ValueFormatter; on_time and off_time pass
            // through unchanged with no range check.
            params["type"] = ValueFormatter.bezelLedTypeToString(parameter.type)

            params["on_time"] = parameter.onTime
            params["off_time"] = parameter.offTime

            contents.add(
                mutableMapOf(
                    "method" to "Led.AutomaticBlink",
                    "parameter" to params
                )
            )
        }
        return this
    }
}
