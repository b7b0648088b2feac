/*
 * Holds the endpoint URLs, User-Agent parts and two functions keys as Base64 text, and turns any
 * of them back into a plain string when a request is built. Nothing is decoded ahead of time;
 * FirmwareApi calls decodeBase64 each time it needs a value.
 */
package com.starmicronics.stario10.internal.starprintersetting.starprintersettingfirmware

import android.util.Base64

internal class FirmwareConstants {

    companion object Base64Decoder {
        internal const val FIRMWARE_INFO_URL = "aHR0cHM6Ly9mdW5jLXN0YXItcHJpbnRlci1zZXR0aW5nLWZpcm13YXJlLXByb2R1Y3Rpb24uYXp1cmV3ZWJzaXRlcy5uZXQvdjEvZmlybXdhcmUvaW5mbw=="
        internal const val CLIENT_INFO_URL = "aHR0cHM6Ly9mdW5jLXN0YXItcHJpbnRlci1zZXR0aW5nLWZpcm13YXJlLXByb2R1Y3Rpb24uYXp1cmV3ZWJzaXRlcy5uZXQvdjEvY2xpZW50L2luZm8="
        internal const val FIRMWARE_DATA_URL = "aHR0cHM6Ly9mdW5jLXN0YXItcHJpbnRlci1zZXR0aW5nLWZpcm13YXJlLXByb2R1Y3Rpb24uYXp1cmV3ZWJzaXRlcy5uZXQvdjEvZmlybXdhcmUvZGF0YQ=="
        internal const val USER_AGENT_FIRST_PART = "RmlybXdhcmVVcGRhdGUvMS4w"
        internal const val USER_AGENT_SECOND_PART = "QW5kcm9pZF9TdGFySU8xMC8="
        internal const val PRIMARY_FUNCTIONS_KEY = "RVpkcVZNLUt0RzdUTWNrWFB6ZnFDS3QyVWVxaEZMdFRqeldQSGR5a0tsTGNBekZ1UkpCZ2FRPT0="
        internal const val FALLBACK_FUNCTIONS_KEY = "VFZQcHhIU3hfTEplSVhsSzAzb0ljVlJEOUVCSGg0OUZsNUF4bnByaEd5OHpBekZ1OE5EQ3NBPT0="

        /**
         * Decodes with android.util.Base64 DEFAULT flags and reads the bytes as UTF-8; malformed
         * Base64 makes Base64.decode throw IllegalArgumentException.
         */
        internal fun decodeBase64(encodedString: String): String {
            val decodedBytes = Base64.decode(encodedString, Base64.DEFAULT)
            return String(decodedBytes, Charsets.UTF_8)
        }
    }
}
