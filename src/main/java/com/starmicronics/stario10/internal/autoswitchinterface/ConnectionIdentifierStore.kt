package com.starmicronics.stario10.internal.autoswitchinterface

import android.content.Context
import com.starmicronics.stario10.internal.commandparser.DeviceInfoParser
import com.starmicronics.stario10.internal.commandparser.DeviceInfoType
import com.starmicronics.stario10.internal.printerport.PrinterPort
import com.starmicronics.stario10.internal.starxpandcommand.json.JsonParser
import com.starmicronics.stario10.internal.starxpandcommand.json.JsonWriter
import com.starmicronics.stario10.internal.util.DataDirectory
import com.starmicronics.stario10.internal.util.PortResponseReader
import java.io.File
import java.io.FileOutputStream

/**
 * This class is used to store and retrieve multiple sets of a printer's connection identifiers to enable future matching of known printers.
 * The identifier are stored in a JSON file in the application's local data directory.
 * The class uses a JsonWriter to serialize the ConnectionIdentifier objects to JSON and a JsonParser to deserialize them.
 * The class provides methods to upsert a ConnectionIdentifier, query a printer to get its ConnectionIdentifier, and find a ConnectionIdentifier that matches a specified identifier or set of connection identifiers.
 */
internal class ConnectionIdentifierStore {
    companion object {
        private const val CONNECTION_IDENTIFIER_FILE_NAME = "connection_identifier.json"

        /* Internal list entry keys */
        private const val SPECIFIED_IDENTIFIER_KEY = "specified_identifier"
        private const val MAC_ADDRESS_KEY = "mac_address"
        private const val WLAN_MAC_ADDRESS_KEY = "wlan_mac_address"
        private const val BLUETOOTH_ADDRESS_KEY = "bluetooth_address"
        private const val USB_SERIAL_NUMBER_KEY = "usb_serial_number"

        /**
         * Queries the printer's identifier using the provided port.
         * Reads the printer's response through the port and parses it to create a ConnectionIdentifier object.
         *
         * @param port The printer port to use for communication.
         * @param timeout The timeout for reading the response from the port.
         * @return A ConnectionIdentifier object containing the printer's MAC address, WLAN MAC address, Bluetooth address, and USB serial number. If any information is not available, it defaults to a constant Unavailable format.
         */
        fun queryIdentifier(port: PrinterPort, timeout: Int): ConnectionIdentifier {
            // The parser is filled by reading the port response before any address is queried from
            // it.
            val parser = DeviceInfoParser()
            PortResponseReader.readResponse(port, parser, timeout)

            // Missing addresses become UNAVAILABLE_FORMAT rather than null, so the result passes
            // the completeness check when loaded and still never matches another entry on that
            // field.
            val macAddress = parser.getAddress(type = DeviceInfoType.MacAddress) ?: ConnectionIdentifier.UNAVAILABLE_FORMAT
            val wlanMacAddress = parser.getAddress(type = DeviceInfoType.WLANMacAddress) ?: ConnectionIdentifier.UNAVAILABLE_FORMAT
            val bluetoothAddress = parser.getAddress(type = DeviceInfoType.BluetoothAddress) ?: ConnectionIdentifier.UNAVAILABLE_FORMAT
            val usbSerialNumber = parser.getAddress(type = DeviceInfoType.UsbSerialNumber) ?: ConnectionIdentifier.UNAVAILABLE_FORMAT

            // specifiedIdentifier is left null here; the caller sets it if one applies.
            return ConnectionIdentifier().apply {
                this.macAddress = macAddress
                this.wlanMacAddress = wlanMacAddress
                this.bluetoothAddress = bluetoothAddress
                this.usbSerialNumber = usbSerialNumber
            }
        }

        /**
         * Upserts a ConnectionIdentifier into the store as follows:
         * 1. Loads all existing ConnectionIdentifiers from the store.
         * 2. Replaces the first entry with a matching specified identifier; otherwise replaces the first entry with a matching address, or adds the provided ConnectionIdentifier to the list if neither is found.
         * 3. Serializes the list of ConnectionIdentifiers to JSON and writes it to the store file.
         *
         * @param identifier The ConnectionIdentifier to upsert into the store.
         * @param applicationContext The application context used to access the data directory.
         */
        fun upsertIdentifier(identifier: ConnectionIdentifier, applicationContext: Context) {
            val identifiers = loadIdentifiers(applicationContext).toMutableList()

            // A specified-identifier match takes priority over an address match, so an entry
            // reached under a new identifier replaces the existing record instead of adding a
            // duplicate.
            val specifiedMatchIndex = identifiers.indexOfFirst { identifier.matchesSpecifiedIdentifier(it) }
            if (specifiedMatchIndex >= 0) {
                identifiers[specifiedMatchIndex] = identifier
            } else {
                val identifierMatch = identifiers.indexOfFirst { identifier.matchesAddresses(it) }
                if (identifierMatch >= 0) {
                    identifiers[identifierMatch] = identifier
                } else {
                    identifiers.add(identifier)
                }
            }
            // The whole file is rewritten on every upsert; entries dropped by loadIdentifiers as
            // unreadable or incomplete are lost at this point.
            saveIdentifiers(identifiers, applicationContext)
        }

        /**
         * Finds a ConnectionIdentifier in the store that matches the provided ConnectionIdentifier as follows:
         * 1. Loads all existing ConnectionIdentifiers from the store.
         * 2. Searches for the first entry matching any non-"Unavailable" address; if that entry is complete, it is returned as is.
         * 3. Otherwise searches for an entry that matches the provided specified identifier, falling back to the address match, and fills its missing addresses with the Unavailable format.
         * 4. Returns the matching ConnectionIdentifier, or null if no match is found.
         *
         * @param identifier The ConnectionIdentifier to match against the store.
         * @param applicationContext The application context used to access the data directory.
         * @return The matching ConnectionIdentifier, or null if no match is found.
         */
        fun findMatchingIdentifier(identifier: ConnectionIdentifier, applicationContext: Context): ConnectionIdentifier? {
            val identifiers = loadIdentifiers(applicationContext)
            // First check for a match of any non-"Unavailable" values.
            var identifierMatch = identifiers.firstOrNull { identifier.matchesAddresses(it) }
            // A complete address match is returned at once without checking the specified
            // identifier.
            if (identifierMatch != null && identifierMatch.isComplete()) {
                return identifierMatch
            }
            // An incomplete address match is replaced by a specified-identifier match when one
            // exists; otherwise the incomplete address match is kept.
            val specifiedMatch = identifiers.firstOrNull { identifier.matchesSpecifiedIdentifier(it) }
            if (specifiedMatch != null) {
                identifierMatch = specifiedMatch
            }
            // The returned object is the freshly loaded copy, so filling its fields does not
            // change the stored file.
            return identifierMatch?.let { fillMissingFields(it) }
        }

        private fun loadIdentifiers(applicationContext: Context): List<ConnectionIdentifier> {
            val list = mutableListOf<ConnectionIdentifier>()
            val file = getIdentifierFile(applicationContext)
            // A missing file gives an empty store rather than an error.
            if (!file.exists()) return list

            // Any read or parse failure yields the entries collected so far, possibly none, so a
            // corrupt file behaves like a partly or fully empty store.
            try {
                val json = file.readText()
                val parsed = JsonParser().parse(json)
                // Top-level values that are not a list, and entries that are not maps, are skipped
                // without raising.
                if (parsed is List<*>) {
                    parsed.forEach { entry ->
                        if (entry is Map<*, *>) {
                            val conn = ConnectionIdentifier().apply {
                                entry.entries.forEach { (key, value) ->
                                    if (value is String) {
                                        when (key) {
                                            SPECIFIED_IDENTIFIER_KEY -> specifiedIdentifier = value
                                            MAC_ADDRESS_KEY -> macAddress = value
                                            WLAN_MAC_ADDRESS_KEY -> wlanMacAddress = value
                                            BLUETOOTH_ADDRESS_KEY -> bluetoothAddress = value
                                            USB_SERIAL_NUMBER_KEY -> usbSerialNumber = value
                                        }
                                    }
                                }
                            }
                            // Entries missing any of the four addresses are discarded, while a
                            // missing specified identifier is allowed.
                            if (conn.macAddress != null && conn.wlanMacAddress != null && conn.bluetoothAddress != null && conn.usbSerialNumber != null) {
                                list.add(conn)
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // Ignore read/parse errors and return what we have
            }
            return list
        }

        /**
         * Mutates and returns the same instance, so the caller's object is changed as well.
         */
        private fun fillMissingFields(identifier: ConnectionIdentifier): ConnectionIdentifier {
            identifier.macAddress = identifier.macAddress ?: ConnectionIdentifier.UNAVAILABLE_FORMAT
            identifier.wlanMacAddress = identifier.wlanMacAddress ?: ConnectionIdentifier.UNAVAILABLE_FORMAT
            identifier.bluetoothAddress = identifier.bluetoothAddress ?: ConnectionIdentifier.UNAVAILABLE_FORMAT
            identifier.usbSerialNumber = identifier.usbSerialNumber ?: ConnectionIdentifier.UNAVAILABLE_FORMAT
            return identifier
        }
        private fun saveIdentifiers(identifiers: List<ConnectionIdentifier>, applicationContext: Context) {
            val writer = JsonWriter()
            val jsonList = mutableListOf<Map<String, String>>()

            identifiers.forEach { conn ->
                val entry = mutableMapOf<String, String>()

                // Null fields are left out of the entry, not written as null, so loading them back
                // yields null again.
                conn.specifiedIdentifier?.let { entry[SPECIFIED_IDENTIFIER_KEY] = it }
                conn.macAddress?.let { entry[MAC_ADDRESS_KEY] = it }
                conn.wlanMacAddress?.let { entry[WLAN_MAC_ADDRESS_KEY] = it }
                conn.bluetoothAddress?.let { entry[BLUETOOTH_ADDRESS_KEY] = it }
                conn.usbSerialNumber?.let { entry[USB_SERIAL_NUMBER_KEY] = it }

                jsonList.add(entry)
            }

            val json = writer.serializeList(jsonList)
            // FileOutputStream truncates the existing file, and use closes it even if the write
            // fails. toByteArray uses UTF-8.
            FileOutputStream(getIdentifierFile(applicationContext)).use { it.write(json.toByteArray()) }
        }

        private fun getIdentifierFile(applicationContext: Context): File {
            return File(DataDirectory.getDataDirectory(applicationContext), CONNECTION_IDENTIFIER_FILE_NAME)
        }
    }
}
