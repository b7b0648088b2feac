/*
 * Accumulates buzzer commands. actionDrive appends one Action.Drive entry to the contents list in
 * the internal parameters map and returns the builder for chaining, so repeated calls queue
 * repeated drives in order.
 */
package com.starmicronics.stario10.starxpandcommand

import com.starmicronics.stario10.internal.starxpandcommand.ValueFormatter
import com.starmicronics.stario10.starxpandcommand.buzzer.DriveParameter

class BuzzerBuilder {
    internal val parameters = linkedMapOf<String, Any>(
        "category" to "Buzzer",
        "contents" to mutableListOf<Map<String, Any>>()
    )

    fun actionDrive(parameter: DriveParameter): BuzzerBuilder {
        parameters["contents"].let { contents ->
            contents as MutableList<Map<String, Any>>

            val params = mutableMapOf<String, Any>()

            // Only the channel goes through ValueFormatter; repeat and the on and off times are
            // stored as given, with no validation here.
            params["channel"] = ValueFormatter.buzzerChannelToString(parameter.channel)

            params["repeat"] = parameter.repeat
            params["on_time"] = parameter.onTime
            params["off_time"] = parameter.offTime

            contents.add(
                mutableMapOf(
                    "method" to "Action.Drive",
                    "parameter" to params
                )
            )
        }
        return this
    }
}
