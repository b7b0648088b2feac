/*
 * Turns numeric error-type, error-code and message ids into the matching StarIO10Exception
 * subclass, logs it and throws it. The class is picked by type id and then built by reflection,
 * using the looked-up message text and error code, so throwException never returns normally.
 */
package com.starmicronics.stario10.internal

import com.starmicronics.stario10.StarIO10ArgumentException
import com.starmicronics.stario10.StarIO10AuthenticationException
import com.starmicronics.stario10.StarIO10BadResponseException
import com.starmicronics.stario10.StarIO10CommunicationException
import com.starmicronics.stario10.StarIO10ErrorCode
import com.starmicronics.stario10.StarIO10Exception
import com.starmicronics.stario10.StarIO10IllegalHostDeviceStateException
import com.starmicronics.stario10.StarIO10InUseException
import com.starmicronics.stario10.StarIO10InvalidOperationException
import com.starmicronics.stario10.StarIO10NotFoundException
import com.starmicronics.stario10.StarIO10ServerCommunicationException
import com.starmicronics.stario10.StarIO10UnknownException
import com.starmicronics.stario10.StarIO10UnprintableException
import com.starmicronics.stario10.StarIO10UnsupportedModelException
import com.starmicronics.stario10.internal.log.LogHelper

internal class ExceptionThrower {
    companion object {
        fun throwException(errorTypeId: Int, errorCode: Int, errorMessageId: Int) {
            val ex = run {
                // Type ids map one to one to exception classes. 10, 0, negatives and any other
                // unlisted id fall through to StarIO10UnknownException.
                val clazz = when (errorTypeId) {
                    1 -> StarIO10ArgumentException::class.java
                    2 -> StarIO10BadResponseException::class.java
                    3 -> StarIO10CommunicationException::class.java
                    4 -> StarIO10IllegalHostDeviceStateException::class.java
                    5 -> StarIO10InUseException::class.java
                    6 -> StarIO10InvalidOperationException::class.java
                    7 -> StarIO10NotFoundException::class.java
                    8 -> StarIO10UnprintableException::class.java
                    9 -> StarIO10UnsupportedModelException::class.java
                    11 -> StarIO10AuthenticationException::class.java
                    12 -> StarIO10ServerCommunicationException::class.java
                    else -> StarIO10UnknownException::class.java
                }

                // Takes the first declared constructor with exactly two parameters. Each listed
                // class needs one that accepts the message string and then the StarIO10ErrorCode
                // in that order, otherwise first throws NoSuchElementException.
                val constructor = clazz.declaredConstructors.first { it.parameterTypes.size == 2}
                constructor.newInstance(StarIO10ErrorMessage.getMessageById(errorMessageId), StarIO10ErrorCode.getStarIO10ErrorCode(errorCode)) as StarIO10Exception
            }
            LogHelper.getLogger(this).log { LogHelper.describeException(ex) }
            throw ex
        }
    }
}
