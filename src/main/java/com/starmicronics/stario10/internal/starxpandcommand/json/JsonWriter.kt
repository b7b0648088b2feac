/*
 * Serializes maps, collections and arrays into indented JSON text, with newLineCode between lines
 * and indentCode repeated once per nesting depth. writeMap and writeCollection recurse through
 * serializeValue and put each entry on its own line, with a comma after every entry but the last.
 * Strings are wrapped in double quotes as they are. Any value that is not a string, map, array or
 * collection is written with toString.
 */
package com.starmicronics.stario10.internal.starxpandcommand.json

internal class JsonWriter(private val newLineCode: String = "\n", private val indentCode: String = "\t") {
    fun serializeList(parameters: List<Map<String, Any>>): String {
        return writeCollection(parameters, 0)
    }

    fun serializeMap(parameter: Map<String, Any>): String {
        return writeMap(parameter, 0)
    }

    /**
     * Each primitive array kind is turned into a list, so writeCollection handles all arrays
     * alike.
     */
    private fun serializeValue(value: Any, depth: Int): String {
        return when (value) {
            is String -> quote(value)
            is Map<*, *> -> writeMap(value as Map<String, Any>, depth)
            is Array<*> -> writeCollection(value.toList(), depth)
            is IntArray -> writeCollection(value.toList(), depth)
            is DoubleArray -> writeCollection(value.toList(), depth)
            is FloatArray -> writeCollection(value.toList(), depth)
            is CharArray -> writeCollection(value.toList(), depth)
            is BooleanArray -> writeCollection(value.toList(), depth)
            is LongArray -> writeCollection(value.toList(), depth)
            is ShortArray -> writeCollection(value.toList(), depth)
            is ByteArray -> writeCollection(value.toList(), depth)
            is Collection<*> -> writeCollection(value, depth)
            else -> value.toString()
        }
    }

    private fun quote(value: String): String {
        return """"$value""""
    }

    /**
     * Example at depth 0 with {a=1, b="x"}: the lines are '{', tab + '"a": 1,', tab + '"b": "x"'
     * and '}'. Values are serialized at depth + 1, so a nested map's closing brace lines up with
     * its key. An empty map gives '{' and '}' on two lines.
     */
    private fun writeMap(parameter: Map<String, Any>, depth: Int): String {
        val sb = StringBuilder()

        sb.append("{$newLineCode")
        for ((idx, entry) in parameter.entries.withIndex()) {
            val key = entry.key
            val value = entry.value

            val inc = depth + 1
            for (i in 0 until inc) sb.append(indentCode)
            sb.append("\"$key\": ${serializeValue(value, inc)}")
            if (idx != parameter.size - 1) sb.append(",")

            sb.append(newLineCode)
        }
        for (i in 0 until depth) sb.append(indentCode)
        sb.append("}")

        return sb.toString()
    }

    /**
     * Elements are serialized at depth 0, and then each of their lines is re-indented with depth +
     * 1 indents. For example, [{a=1}] at depth 0 gives '[', tab + '{', two tabs + '"a": 1', tab +
     * '}' and ']'.
     */
    private fun writeCollection(values: Collection<*>, depth: Int): String {
        val sb = StringBuilder()

        sb.append("[$newLineCode")
        values.forEachIndexed { idx, value ->
            value?.let {
                val jsonValue = serializeValue(it, 0)
                jsonValue.split(newLineCode).forEachIndexed { idxLine, line ->
                    val inc = depth + 1
                    for (i in 0 until inc) sb.append(indentCode)
                    sb.append(line)
                    // No line break follows the element's last line, so the comma lands directly
                    // after it.
                    if (idxLine != jsonValue.split(newLineCode).size - 1) sb.append(newLineCode)
                }
            }

            if (idx != values.size - 1) sb.append(",")

            sb.append(newLineCode)
        }
        for (i in 0 until depth) sb.append(indentCode)
        sb.append("]")

        return sb.toString()
    }
}
