/*
 * Holds a communication exception so that its log message is formatted only when this supplier is
 * invoked.
 */
package com.starmicronics.stario10

import com.starmicronics.stario10.internal.log.LogHelper

internal class OpenRawPortWithAutoSwitchInterfaceCommunicationLog(
    private val e: StarIO10CommunicationException
) : () -> String {
    override fun invoke(): String = LogHelper.formatter.message(e)
}
