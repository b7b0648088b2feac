/*
 * Checks ExceptionThrower.throwException, which turns an error type id, an error code and a
 * message id into a thrown StarIO10Exception. The helper catches what is thrown and returns it, so
 * each test only inspects the exception. Ids 1 to 12 each map to one exception class, and 99 falls
 * back to StarIO10UnknownException. A known code and message id are carried over, while unknown
 * ones fall back to None and the UnknownError text.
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
import org.junit.Assert.assertEquals
import org.junit.Test

/** Error ids reported by the native side become the matching exception, code and message. */
class ExceptionThrowerTest {
    private fun thrown(errorTypeId: Int, errorCode: Int = 0, errorMessageId: Int = 0): StarIO10Exception =
        try {
            ExceptionThrower.throwException(errorTypeId, errorCode, errorMessageId)
            // AssertionError is not a StarIO10Exception, so it escapes the catch below and fails
            // the test when nothing was thrown.
            throw AssertionError("nothing thrown")
        } catch (e: StarIO10Exception) {
            e
        }

    @Test
    fun eachErrorTypeIdMapsToItsException() {
        // Ids 1 to 12 in order.
        val expected = listOf(
            StarIO10ArgumentException::class.java, StarIO10BadResponseException::class.java,
            StarIO10CommunicationException::class.java, StarIO10IllegalHostDeviceStateException::class.java,
            StarIO10InUseException::class.java, StarIO10InvalidOperationException::class.java,
            StarIO10NotFoundException::class.java, StarIO10UnprintableException::class.java,
            StarIO10UnsupportedModelException::class.java, StarIO10UnknownException::class.java,
            StarIO10AuthenticationException::class.java, StarIO10ServerCommunicationException::class.java,
        )
        // index + 1 because the ids start at 1; the message names the id whose class did not
        // match.
        expected.forEachIndexed { index, type -> assertEquals("id ${index + 1}", type, thrown(index + 1).javaClass) }
        // 99 lies past the last listed id and must fall back to the unknown exception.
        assertEquals(StarIO10UnknownException::class.java, thrown(99).javaClass)
    }

    @Test
    fun errorCodeAndMessageIdAreCarriedOver() {
        // Type id 8 is StarIO10UnprintableException in the list above; the code and message id are
        // taken from their enums, so both should come back unchanged.
        val e = thrown(8, StarIO10ErrorCode.DeviceHasError.value, StarIO10ErrorMessage.DeviceHasError.errorId)
        assertEquals(StarIO10ErrorCode.DeviceHasError, e.errorCode)
        assertEquals(StarIO10ErrorMessage.DeviceHasError.errorMessage, e.message)
        // Unknown code and message ids fall back to None and the UnknownError text.
        val unknown = thrown(1, 123456, 999999)
        // An unknown code still gives an exception, with its code set to None.
        assertEquals(StarIO10ErrorCode.None, unknown.errorCode)
        assertEquals(StarIO10ErrorMessage.UnknownError.errorMessage, unknown.message)
    }
}
