// Stand-in for the native library libStarXpandCommandParser (its renderer): the C stub
// stubs/native/StarXpandCommandParser.c forwards the JNI calls a and b to this object.
package com.starmicronics.stubs

import com.starmicronics.stario10.StarIO10ArgumentException
import com.starmicronics.stario10.StarIO10ErrorCode
import com.starmicronics.stario10.StarIO10UnsupportedModelException
import com.starmicronics.stario10.internal.starxpandcommand.CommandResult
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.double
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.io.ByteArrayOutputStream
import java.nio.charset.Charset
import java.util.Base64
import kotlin.math.roundToInt

/**
 * Renders the JSON command the builders make into printer bytes, and fills templates.
 *
 * Star emulations (StarPRNT, StarLine, StarDot) and ESC/POS ones (EscPos, EscPosMobile) are
 * rendered; the bytes depend on the emulation, the model only names the printer in errors.
 * Printer: text (ASCII as is, other characters in the first CJK encoding of the priority that
 * holds them), alignment, line and unit feed, cut. Drawer: open with channel and on-time (the
 * off-time equals the on-time). Display: clear, cursor position, character encoding (kanji mode
 * on/off) and text, framed by ESC = 2 ... ESC = 1 (peripheral select). Document: raw data.
 * Anything else is thrown as a StarIO10ArgumentException, never skipped.
 */
internal object StarXpandCommandRenderer {
    private const val ESC = 0x1B
    private const val GS = 0x1D
    private val cjkCharsets = linkedMapOf(
        "Japanese" to "Shift_JIS", "SimplifiedChinese" to "GB2312", "TraditionalChinese" to "Big5", "Korean" to "EUC-KR"
    )
    private val nesting = setOf("Root/Document", "Document/Printer", "Document/Drawer", "Document/Display", "Printer/Printer")
    private val field = Regex("""\$\{([^}]*)}""")

    /**
     * The JNI function a: renders [command] for [emulation]. A command the renderer cannot read
     * or render throws.
     */
    @JvmStatic
    fun render(command: String, emulation: String, model: String): ByteArray {
        val star = when (emulation) {
            "StarPRNT", "StarLine", "StarDot" -> true
            "EscPos", "EscPosMobile" -> false
            else -> throw StarIO10UnsupportedModelException("Cannot render for emulation $emulation ($model).")
        }
        return try {
            Job(star, "$emulation/$model").apply {
                Json.parseToJsonElement(command).jsonObject["contents"]!!.jsonArray.forEach { item(it.jsonObject, "Root") }
            }.out.toByteArray()
        } catch (e: RuntimeException) {
            throw StarIO10ArgumentException("Cannot read the command: $e", StarIO10ErrorCode.JsonFormatError)
        }
    }

    /**
     * The JNI function b: fills each `${name}` in the template's strings with the field of that
     * name (an absent or null field gives empty text). Errors come back as ExceptionThrower ids:
     * argument error, InvalidTemplate, with the message for bad field data (7000), a non-ASCII
     * name (7003), a bad template (5000) or a field that is not a plain value (0).
     */
    @JvmStatic
    fun fill(template: String, fieldData: String): CommandResult {
        val fields = runCatching { Json.parseToJsonElement(fieldData) as JsonObject }.getOrNull() ?: return templateError(7000)
        val root = runCatching { Json.parseToJsonElement(template) }.getOrNull() ?: return templateError(5000)
        return try {
            CommandResult(fillIn(root, fields).toString(), -1, 0, 0)
        } catch (e: FieldException) {
            templateError(e.messageId)
        }
    }

    private class FieldException(val messageId: Int) : Exception()

    private fun templateError(messageId: Int) = CommandResult("", 1, StarIO10ErrorCode.InvalidTemplate.value, messageId)

    private fun fillIn(element: JsonElement, fields: JsonObject): JsonElement = when {
        element is JsonObject -> JsonObject(element.mapValues { fillIn(it.value, fields) })
        element is JsonArray -> JsonArray(element.map { fillIn(it, fields) })
        element is JsonPrimitive && element.isString -> JsonPrimitive(field.replace(element.content) { match ->
            val name = match.groupValues[1]
            if (name.any { it.code >= 0x80 }) throw FieldException(7003)
            when (val value = fields[name]) {
                null, JsonNull -> ""
                is JsonPrimitive -> value.content
                else -> throw FieldException(0)
            }
        })
        else -> element
    }

    private class Job(val star: Boolean, val target: String) {
        val out = ByteArrayOutputStream()
        var cjk = cjkCharsets.values.map { Charset.forName(it) }
        var displayCharset: Charset = Charset.forName("IBM437")

        fun fail(what: String): Nothing = throw StarIO10ArgumentException("Cannot render $what for $target.")

        fun put(vararg bytes: Int) = bytes.forEach { if (it in 0..255) out.write(it) else fail("the value $it") }

        /** Writes ASCII as is and any other character in the first of [charsets] that holds it. */
        fun text(text: String, charsets: List<Charset>) = text.forEach { c ->
            val charset = if (c.code < 0x80) Charsets.US_ASCII else charsets.firstOrNull { it.newEncoder().canEncode(c) }
            out.write(c.toString().toByteArray(charset ?: fail("'$c' in ${charsets.joinToString()}")))
        }

        fun item(item: JsonObject, parent: String) {
            item["category"]?.jsonPrimitive?.content?.let { category ->
                if ("$parent/$category" !in nesting) fail("$category in $parent")
                if (category == "Display") put(ESC, '='.code, 2)
                ((item["parameters"]?.jsonArray ?: JsonArray(emptyList())) + item["contents"]!!.jsonArray)
                    .forEach { item(it.jsonObject, category) }
                if (category == "Display") put(ESC, '='.code, 1)
                return
            }
            val method = item["method"]!!.jsonPrimitive.content
            val p = item["parameter"]?.jsonObject ?: JsonObject(emptyMap())
            fun string(key: String) = p[key]!!.jsonPrimitive.content
            fun int(key: String) = p[key]!!.jsonPrimitive.int
            fun index(key: String, vararg names: String) = names.indexOf(string(key)).takeIf { it >= 0 } ?: fail("$method ${string(key)}")
            when ("$parent/$method") {
                "Document/Raw.Send" -> out.write(Base64.getDecoder().decode(string("content")))
                "Printer/Setting.TemplateExtension" -> {}
                "Printer/Style.CjkCharacterPriority" ->
                    cjk = p["types"]!!.jsonArray.map { Charset.forName(cjkCharsets.getValue(it.jsonPrimitive.content)) }
                "Printer/Style.Alignment" -> index("position", "Left", "Center", "Right")
                    .let { if (star) put(ESC, GS, 'a'.code, it) else put(ESC, 'a'.code, it) }
                "Printer/Action.Print.Text" -> if (p.keys != setOf("content")) fail("text with a width") else text(string("content"), cjk)
                "Printer/Action.Feed.Line" -> put(ESC, (if (star) 'a' else 'd').code, int("lines"))
                "Printer/Action.Feed.Unit" -> put(ESC, 'J'.code, (p["height"]!!.jsonPrimitive.double * (if (star) 4 else 8)).roundToInt())
                "Printer/Action.Cut" -> index("type", "FullDirect", "PartialDirect", "Full", "Partial")
                    .let { if (star) put(ESC, 'd'.code, it) else if (it < 2) put(GS, 'V'.code, it) else put(GS, 'V'.code, 'A'.code + it - 2, 0) }
                "Drawer/Action.Open" -> index("channel", "No.1", "No.2").let { channel ->
                    val onTime = int("on_time")
                    // Star: pulse width in 10 ms, then BEL (No.1) or SUB (No.2); ESC/POS: ESC p in 2 ms.
                    if (star) put(ESC, 0x07, (onTime + 9) / 10, (onTime + 9) / 10, if (channel == 0) 0x07 else 0x1A)
                    else put(ESC, 'p'.code, channel, (onTime + 1) / 2, (onTime + 1) / 2)
                }
                "Display/Action.Clear.All" -> put(0x0C)
                "Display/Action.Clear.Line" -> put(0x18)
                "Display/Style.CursorPositionTo" -> put(0x1F, '$'.code, int("x") + 1, int("y") + 1)
                "Display/Style.CharacterEncoding" -> string("type").let { type ->
                    displayCharset = Charset.forName(if (type == "CodePage") "IBM437" else cjkCharsets.getValue(type))
                    put(0x1C, (if (type == "CodePage") '.' else '&').code)
                }
                "Display/Action.Show.Text" -> text(string("content"), listOf(displayCharset))
                else -> fail("$method in $parent")
            }
        }
    }
}
