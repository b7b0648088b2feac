package com.starmicronics.stario10.internal.util

import java.net.InetAddress
import java.net.NetworkInterface
import java.net.SocketException
import java.net.UnknownHostException

internal class NetworkUtils {
    companion object {
        /**
         * Gets a list of site local address InetAddresses from a local interface.
         *
         * @return A list of InetAddresses in a site local address form.
         */
        fun getSiteLocalAddresses(): List<InetAddress> {
            // Errors while enumerating interfaces are swallowed, so a failure gives an empty or
            // partial list rather than an exception.
            val addresses: MutableList<InetAddress> = mutableListOf()

            try {
                NetworkInterface.getNetworkInterfaces().toList().forEach { networkInterface ->
                    networkInterface.interfaceAddresses.forEach { address ->
                        if (address.address.isSiteLocalAddress) {
                            addresses.add(address.address)
                        }
                    }
                }
            } catch (e: SocketException) {
            }

            return addresses
        }

        fun hasSiteLocalAddress(): Boolean {
            return getSiteLocalAddresses().isNotEmpty()
        }

        /**
         * Gets the address of the local network interface that shares a network with "destIpAddress".
         *
         * @param destIpAddress Destination IP address.
         * @return Local address on the same network as the given destination IP, or an empty string.
         */
        fun findLocalAddressFor(destIpAddress: String): String {
            try {
                NetworkInterface.getNetworkInterfaces().toList().forEach { networkInterface ->
                    networkInterface.interfaceAddresses.forEach { address ->
                        // The prefix length (or subnet mask) is used as bitmask for IP addresses
                        val prefixLength = address.networkPrefixLength
                        val addressAsByteArray = address.address.address
                        val networkAddress1 = applyNetmask(addressAsByteArray, prefixLength)
                        // The destination is resolved again for every interface address; an
                        // unresolvable name ends the search with "".
                        val destinationAddressAsByteArray = InetAddress.getByName(destIpAddress).address
                        val networkAddress2 = applyNetmask(destinationAddressAsByteArray, prefixLength)
                        // An IPv6 interface address has more bytes than an IPv4 destination, so
                        // the arrays differ in length and never compare equal.
                        val addressesBelongToSameNetwork = networkAddress1.contentEquals(networkAddress2)
                        if (addressesBelongToSameNetwork) {
                            return address.address.hostAddress ?: ""
                        }
                    }
                }
            } catch (e: Exception) {
                // Only socket and lookup failures map to ""; any other exception propagates to the
                // caller.
                if (e !is SocketException && e !is UnknownHostException) {
                    throw e
                }
            }

            return ""
        }

        /**
         * Applies the netmask to the byte array of an IP address and returns the result.
         */
        private fun applyNetmask(addressAsByteArray: ByteArray, netmask: Short): ByteArray {
            val networkAddress = ByteArray(addressAsByteArray.size)
            // The low 32 bits get as many leading "1" bits as the prefix length
            // For a prefix length of 24, the low 32 bits will be "ffffff00"
            var shift: Long = 0xffffffffL
            // Example: a netmask of 24 shifts by 8, giving 0xffffffff00; only the low 32 bits are
            // used, so the mask is ff.ff.ff.00.
            shift = shift shl 32 - netmask
            // The mask has only four bytes, so it only fits IPv4 addresses.
            val shiftAddress = ByteArray(4)
            shiftAddress[0] = (shift and 0xff000000L).ushr(24).toByte()
            shiftAddress[1] = (shift and 0xff0000).ushr(16).toByte()
            shiftAddress[2] = (shift and 0xff00).ushr(8).toByte()
            shiftAddress[3] = (shift and 0xff).toByte()
            // With a 16-byte IPv6 address, index 4 throws and is swallowed, leaving the remaining
            // bytes at zero.
            try {
                for (i in addressAsByteArray.indices) {
                    // Bitwise "AND" to get the network part of the given ip address
                    networkAddress[i] = (addressAsByteArray[i].toInt() and shiftAddress[i].toInt()).toByte()
                }
            } catch (e: IndexOutOfBoundsException) {
            }
            return networkAddress
        }
    }
}
