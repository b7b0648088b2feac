/*
 * Gives parser subclasses a place to store a detected model and firmware version. Each value sits
 * in a nullable field behind a public getter that throws StarIO10UnknownException, after logging
 * it, if the value was never assigned. Only subclasses can assign the values, through the
 * protected setters.
 */
package com.starmicronics.stario10.internal.commandparser

import com.starmicronics.stario10.StarIO10UnknownException
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.log.LogHelper
import com.starmicronics.stario10.internal.printerinformation.ModelDetectionInformation

/**
 * Base for parsers that record a detected model and version, and both must be set by a subclass
 * before being read.
 */
internal abstract class PrinterInfoHolder: ResponseParser {
    private var info: ModelDetectionInformation? = null

    var printerInfo: ModelDetectionInformation
        get() = info ?: throw StarIO10UnknownException(StarIO10ErrorMessage.getUnexpectedStateMessage()).also { exception -> LogHelper.getLogger(this).warning { LogHelper.toLogMessage(exception) } }
        protected set(value) {
            info = value
        }

    /**
     * Follows the same null-means-unset rule as info, and is assigned independently of it.
     */
    private var versionValue: String? = null
    var version: String
        get() = versionValue ?: throw StarIO10UnknownException(StarIO10ErrorMessage.getUnexpectedStateMessage()).also { exception -> LogHelper.getLogger(this).warning { LogHelper.toLogMessage(exception) } }
        protected set(value) {
            versionValue = value
        }
}
