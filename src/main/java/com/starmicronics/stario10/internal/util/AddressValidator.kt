/*
 * Delegates MAC and IP checks to MacAddressValidator; isIpAddress accepts only four-part dotted
 * IPv4.
 */
package com.starmicronics.stario10.internal.util

internal object AddressValidator {
    fun isMacAddress(address: String): Boolean = MacAddressValidator.isValid(address)

    fun isIpAddress(address: String): Boolean = MacAddressValidator.IpAddressValidator.isValid(address)
}
