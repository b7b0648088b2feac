package com.starmicronics.stario10.internal.starxpandcommand.json

import java.util.regex.Pattern

/**
 * Reads only the layout that JsonWriter produces, one value per line, and it must use the same
 * newline and indent strings.
 */
internal class JsonParser(private val newLineCode: String = "\n", private val indentCode: String = "\t") {
    companion object {
        /**
         * The key is everything between the first quote and the last quote that comes before a
         * colon; the rest of the line is the value.
         */
        private const val KEY_VALUE_PATTERN = """^"(.+)" *: *(.+)"""
    }

    fun parse(json: String): Any {
        return parseValue(json)
    }

    private fun parseArray(json: String): List<Any?> {
        val array = mutableListOf<Any?>()
        var jsonWithoutIndent = json.trim()

        // Removing every indent string also removes that string wherever it appears inside string
        // values.
        // The brackets and their line breaks are removed one by one, so an empty array, "[]" or
        // one on two lines, leaves nothing.
        jsonWithoutIndent = jsonWithoutIndent.replace(indentCode, "")
            .removePrefix("[").removePrefix(newLineCode)
            .removeSuffix("]").removeSuffix(newLineCode)
        if (jsonWithoutIndent.isEmpty()) return array

        // Top-level nested arrays and objects are collected in order. They are then used one by
        // one as the matching opening lines are found.
        val arrayValue = jsonWithoutIndent.splitTopLevel('[', ']')
        val objectValue = jsonWithoutIndent.splitTopLevel('{', '}')

        var indexArrayValue = 0
        var indexObjectValue = 0

        jsonWithoutIndent.split(newLineCode).let {
            var i = 0
            while (i < it.size) {
                var value = it[i].trim()
                when {
                    value.startsWith("[") -> {
                        value = arrayValue[indexArrayValue]
                        // Skips the lines that the nested block spans, so its inner lines are not
                        // read again as elements.
                        i += value.split(newLineCode).size - 1
                        indexArrayValue++
                    }
                    value.startsWith("{") -> {
                        value = objectValue[indexObjectValue]
                        i += value.split(newLineCode).size - 1
                        indexObjectValue++
                    }
                    else -> {}
                }
                // Each remaining line is taken as one element, with any trailing comma still
                // attached.
                array.add(parseValue(value))
                i++
            }
        }

        return array
    }

    private fun parseNumber(json: String): Double {
        // A trailing comma is removed before conversion. Every number is returned as a Double, so
        // an integer 3 comes back as 3.0.
        return json.trim().removeSuffix(",").toDouble()
    }

    private fun parseObject(json: String): MutableMap<String, Any?> {
        val fields = mutableMapOf<String, Any?>()
        var jsonWithoutIndent = json.trim()

        jsonWithoutIndent = jsonWithoutIndent.replace(indentCode, "")
            .removePrefix("{$newLineCode")
            .removeSuffix("$newLineCode}")

        val arrayValue = jsonWithoutIndent.splitTopLevel('[', ']')
        val objectValue = jsonWithoutIndent.splitTopLevel('{', '}')

        var indexArrayValue = 0
        var indexObjectValue = 0

        jsonWithoutIndent.split(newLineCode).let {
            var i = 0
            while (i < it.size) {
                val line = it[i].trim()
                val patternKeyValue = Pattern.compile(KEY_VALUE_PATTERN)
                val matcherKeyValue = patternKeyValue.matcher(line)
                // Lines that do not match the pattern, such as blank lines, are skipped.
                if (matcherKeyValue.find()) {
                    val key = matcherKeyValue.group(1)
                    var value = matcherKeyValue.group(2)

                    if (key != null && value != null) {
                        when {
                            value.startsWith("[") -> {
                                value = arrayValue[indexArrayValue]
                                i += value.split(newLineCode).size - 1
                                indexArrayValue++
                            }

                            value.startsWith("{") -> {
                                value = objectValue[indexObjectValue]
                                i += value.split(newLineCode).size - 1
                                indexObjectValue++
                            }

                            else -> {}
                        }

                        // A repeated key overwrites the earlier value.
                        fields[key] = parseValue(value)
                    }
                }
                i++
            }
        }

        return fields
    }

    private fun parseString(json: String): String {
        return json.trim()
            .removePrefix("\"")
            .removeSuffix(",")
            .removeSuffix("\"")
    }

    private fun parseValue(json: String): Any {
        return when {
            // Objects are checked before arrays and strings, because a line may hold only a
            // closing bracket.
            json.startsWith("{") || json.endsWith("}") -> parseObject(json)
            json.startsWith("[") || json.endsWith("]") -> parseArray(json)
            json.startsWith("\"") || json.endsWith("\"") -> parseString(json)
            else -> parseNumber(json)
        }
    }

    /**
     * Splits the text into the blocks that run from an opening line ending in startChar to its
     * matching closing line. The count uses line endings, not characters.
     */
    private fun String.splitTopLevel(startChar: Char, endChar: Char): List<String> {
        val list = mutableListOf<String>()
        var entry = this

        loop@while (true) {
            var countStart = 0
            var countEnd = 0
            var countBetween = 0

            for (line in entry.split(newLineCode)) {
                val trimmedEntry = line.trim()
                when {
                    trimmedEntry.endsWith(startChar) -> countStart++ // start
                    trimmedEntry.endsWith("$endChar,") or trimmedEntry.endsWith(endChar) -> { // end
                        when (countStart == 0) {
                            true -> countBetween++ // non-nested end
                            false -> {
                                countEnd++ // nested end
                                countStart--
                                if (countStart == 0) break
                            }
                        }
                    }
                    else -> {} // between start and end
                }
            }

            // Stops when no complete nested block is left.
            if (countEnd == 0) break@loop

            // The block opens with the startChar that ends a line, so a startChar inside a string
            // value is passed over.
            val indexStart = entry.indexOf("$startChar$newLineCode")
            // The number of closing lines to step past: the closing lines of the nested block,
            // plus any lone closing lines found before the block opened.
            val size = countEnd + countBetween

            // find last end: each closing line starts with endChar, so an endChar inside a string
            // value is passed over.
            var indexLastEnd = entry.indexOf("$newLineCode$endChar", 0) + newLineCode.length
            for (i in 0 until size - 1) {
                indexLastEnd = entry.indexOf("$newLineCode$endChar", indexLastEnd + 1) + newLineCode.length
            }

            val substring = entry.substring(indexStart, indexLastEnd + 1)
            list.add(substring)

            // The next pass starts after this block's end, so a block inside it is not collected
            // again.
            entry = entry.substring(indexLastEnd + 1, entry.length)
        }

        return list
    }
}
