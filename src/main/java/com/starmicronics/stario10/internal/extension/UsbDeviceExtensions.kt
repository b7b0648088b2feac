/*
 * Adds lookups on a USB device: the first IN and the first OUT endpoint of its first interface,
 * and a serial number accepted only at eight or more characters. Failures while reading the serial
 * number become library exceptions. The getter functions expose the same values to Java under
 * separate names.
 */
package com.starmicronics.stario10.internal.extension

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import com.starmicronics.stario10.StarIO10ErrorCode
import com.starmicronics.stario10.StarIO10IllegalHostDeviceStateException
import com.starmicronics.stario10.StarIO10UnknownException
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.log.LogHelper

internal val UsbDevice.inEndpoint: UsbEndpoint?
    get() = getInterface(0).let { usbInterface ->
        for (j in 0 until usbInterface.endpointCount) {
            usbInterface.getEndpoint(j)
                .run {
                    // Because run is inline, this return exits the whole getter with the first IN
                    // endpoint, and later endpoints are never checked.
                    if (direction == UsbConstants.USB_DIR_IN) return this
                }
        }
        return null
    }

internal val UsbDevice.outEndpoint: UsbEndpoint?
    get() = getInterface(0).let { usbInterface ->
        for (j in 0 until usbInterface.endpointCount) {
            usbInterface.getEndpoint(j)
                .run {
                    if (direction == UsbConstants.USB_DIR_OUT) return this
                }
        }
        return null
    }

/**
 * The printer's valid serial number (at least 8 characters), or null if it is shorter
 */
internal val UsbDevice.starSerialNumber: String?
    get() {
        try {
            // A null serial number becomes empty and so yields null, just like any value of seven
            // or fewer characters.
            return serialNumber
                .orEmpty()
                .let { if (it.length >= 8) it else null }
        } catch (e: SecurityException) {
            // A SecurityException from reading the serial number is reported as UsbUnavailable;
            // any other exception is logged at info and rethrown as StarIO10UnknownException.
            throw StarIO10IllegalHostDeviceStateException(
                StarIO10ErrorMessage.UsbUnavailable.errorMessage,
                StarIO10ErrorCode.UsbUnavailable
            )
        } catch (e: Exception) {
            val exception = StarIO10UnknownException(StarIO10ErrorMessage.unexpectedStateMessage)
            LogHelper.createEntry(this)
                .info { LogHelper.formatError(exception) }
            throw exception
        }
    }

/**
 * The JvmName is needed here and on the two functions below because each property getter already
 * compiles to the same JVM name, such as getInEndpoint, and a function with that name would clash
 * with it.
 */
@JvmName("inEndpointOf")
internal fun UsbDevice.getInEndpoint(): UsbEndpoint? = inEndpoint

@JvmName("outEndpointOf")
internal fun UsbDevice.getOutEndpoint(): UsbEndpoint? = outEndpoint

@JvmName("validSerialNumberOf")
internal fun UsbDevice.getValidSerialNumber(): String? = starSerialNumber
