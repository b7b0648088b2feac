/*
 * Builds debugging text and maps from objects through Java reflection, and converts sizes and byte
 * buffers. toFieldMap and describeFields both walk the non-static fields declared on the
 * instance's runtime class and force them accessible. describeFields renders each value through
 * valueToString, which recurses through mapToString and collectionToString for nested maps, arrays
 * and collections. intToBytes and bytesToInt undo each other for non-negative values in a
 * four-byte little-endian layout, and chunkBytes splits a buffer into fixed-size copies. Every
 * function sits in the companion object, so no instance state is shared between calls.
 */
package com.starmicronics.stario10.internal.util

import java.lang.reflect.Modifier

internal class ObjectDumper {
    companion object {
        /**
         * Maps each field name to its raw value, nulls included. Inherited fields are left out
         * because only declaredFields of the runtime class are read. Unlike describeFields, a
         * failing get is not caught here and propagates to the caller.
         */
        fun toFieldMap(instance: Any): MutableMap<String, Any?> {
            val map = mutableMapOf<String, Any?>()

            instance::class.java.declaredFields.forEach { field ->
                val modifiers = field.modifiers
                val isStatic = Modifier.isStatic(modifiers)

                if (!isStatic) {
                    field.isAccessible = true
                    map[field.name] = field.get(instance)
                }
            }

            return map
        }

        /**
         * Produces "name : value" pairs joined by ", ". For example, fields a = 1 and b = "x" give
         * "a : 1, b : x". The order is whatever order reflection returns the fields in.
         */
        fun describeFields(instance: Any): String {
            val dumpString = StringBuilder()

            instance::class.java.declaredFields.forEach { field ->
                val modifiers = field.modifiers
                val isStatic = Modifier.isStatic(modifiers)

                if (!isStatic) {
                    field.isAccessible = true

                    try {
                        val fieldName = field.name
                        val fieldValue = field.get(instance)

                        // The separator is written before every entry except the first, so a field
                        // whose read throws is skipped without leaving a stray comma.
                        if (dumpString.isNotEmpty()) {
                            dumpString.append(", ")
                        }

                        dumpString.append("$fieldName : ${valueToString(fieldValue)}")
                    } catch (e: Exception) {
                        // Keep surviving when field is not accessible.
                    }
                }
            }

            return dumpString.toString()
        }

        /**
         * Strings come back without quotes, and a Byte becomes two uppercase hex digits; Java's
         * formatter prints a negative byte such as -1 as "FF". Every primitive array is boxed into
         * a list so it prints like a collection. Any exception while formatting yields "Unknown"
         * instead of propagating.
         */
        fun valueToString(value: Any?): String {
            return try {
                when (value) {
                    is String -> return value
                    is Byte -> return String.format("%02X", value)
                    is Map<*, *> -> return mapToString(value)
                    is Array<*> -> return collectionToString(value.toList())
                    is IntArray -> return collectionToString(value.toList())
                    is DoubleArray -> return collectionToString(value.toList())
                    is FloatArray -> return collectionToString(value.toList())
                    is CharArray -> return collectionToString(value.toList())
                    is BooleanArray -> return collectionToString(value.toList())
                    is LongArray -> return collectionToString(value.toList())
                    is ShortArray -> return collectionToString(value.toList())
                    is ByteArray -> return collectionToString(value.toList())
                    is Collection<*> -> return collectionToString(value)
                }
                // Every other value, null included, falls back to toString; Kotlin's nullable
                // toString gives "null".
                value.toString()
            } catch (e: Exception) {
                "Unknown"
            }
        }

        private fun mapToString(dictionary: Map<*, *>): String {
            val dumpString = StringBuilder()
            dumpString.append("[")

            // The output looks like "[k1 : v1, k2 : v2]", and an empty map gives "[]". Comparing
            // the index with size - 1 keeps the separator off the last entry.
            dictionary.entries.forEachIndexed { index, element ->
                val key = element.key
                val value = element.value
                dumpString.append("${valueToString(key)} : ${valueToString(value)}")
                if (index != (dictionary.size - 1)) {
                    dumpString.append(", ")
                }
            }

            return dumpString.append("]").toString()
        }

        private fun collectionToString(array: Collection<*>): String {
            val dumpString = StringBuilder()
            dumpString.append("[")

            // Elements are formatted recursively, so a ByteArray holding 0x0A and 0xFF becomes
            // "[0A, FF]".
            array.forEachIndexed { index, element ->
                dumpString.append(valueToString(element))
                if (index != (array.size - 1)) {
                    dumpString.append(", ")
                }
            }

            return dumpString.append("]").toString()
        }

        // Little-endian 4-byte encoding; negative sizes are clamped to 0.
        fun intToBytes(size: Int): List<Byte> {
            // Example: 300 is 0x0000012C and becomes [0x2C, 0x01, 0x00, 0x00].
            val fixedSize = if (size < 0) 0 else size

            val byte0 = (fixedSize and 0xFF).toByte()
            val byte1 = ((fixedSize shr 8) and 0xFF).toByte()
            val byte2 = ((fixedSize shr 16) and 0xFF).toByte()
            val byte3 = ((fixedSize ushr 24) and 0xFF).toByte()

            return listOf(byte0, byte1, byte2, byte3)
        }

        // Reads the first 4 bytes as a little-endian unsigned value.
        fun bytesToInt(data: List<Byte>): Int {
            // Shorter input yields 0 instead of throwing, and bytes past index 3 are ignored.
            if (data.size < 4) {
                return 0
            }

            val fixedData = mutableListOf<Int>()

            for (i in 0..3) {
                // Masking with 0xff turns a signed byte such as -1 into 255 before it is weighted.
                // For example, [0x2C, 0x01, 0, 0] gives 44 + 256 = 300.
                fixedData.add(data[i].toInt() and 0xff)
            }

            return fixedData[0] + fixedData[1] * 0x100 + fixedData[2] * 0x10000 + fixedData[3] * 0x1000000
        }

        /**
         * Splits data into consecutive copied slices of chunkSize bytes, with the last slice
         * holding the remainder. For example, 10 bytes with chunkSize 4 give slices of 4, 4 and 2
         * bytes, and empty data gives an empty list.
         */
        fun chunkBytes(data: ByteArray, chunkSize: Int): List<ByteArray> {
            var i = 0
            val list = mutableListOf<ByteArray>()

            while (i < data.size) {
                // coerceAtMost keeps the end index inside the array for the final, shorter chunk.
                list.add(data.copyOfRange(i, (i + chunkSize).coerceAtMost(data.size)))
                i += chunkSize
            }

            return list
        }
    }
}
