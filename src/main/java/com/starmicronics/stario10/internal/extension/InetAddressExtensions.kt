/*
 * Turns the IPv4 prefix length of a network interface into a dotted-decimal subnet mask string.
 */
package com.starmicronics.stario10.internal.extension

import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface

internal fun InetAddress.getSubnetMask(): String {
    // Uses the first IPv4 address on the interface that owns this address, which need not be this
    // address itself; with no IPv4 address there, first throws NoSuchElementException.
    return NetworkInterface.getByInetAddress(this).interfaceAddresses.first { it.address is Inet4Address }
        .let {
            val inet4HostBits = 32 - it.networkPrefixLength
            val inet4Mask = (0xFFFFFFFF shl inet4HostBits)

            byteArrayOf(
                (inet4Mask and 0xFF000000 shr 24).toByte(),
                (inet4Mask and 0x00FF0000 shr 16).toByte(),
                (inet4Mask and 0x0000FF00 shr 8).toByte(),
                (inet4Mask and 0x000000FF).toByte(),
            )
        }
        .let { InetAddress.getByAddress(it).hostAddress }
}
