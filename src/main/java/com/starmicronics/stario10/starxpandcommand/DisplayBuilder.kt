/*
 * Accumulates customer-display commands as an ordered list of method and parameter maps under the
 * Display category. Each call appends one entry to the contents list in the internal parameters
 * property and returns the builder, so the list order is the call order. Enum arguments are
 * converted to strings by ValueFormatter, and text goes through ValueFormatter.escapeString.
 * actionShowImage does the most work: it scales the bitmap, processes it with DitheredBitmap and
 * stores it as Base64 together with its dimensions.
 */
package com.starmicronics.stario10.starxpandcommand

import android.graphics.Bitmap
import com.starmicronics.stario10.internal.starxpandcommand.ValueFormatter
import com.starmicronics.stario10.internal.util.DitheredBitmap
import com.starmicronics.stario10.starxpandcommand.display.CharacterEncodingType
import com.starmicronics.stario10.starxpandcommand.display.Contrast
import com.starmicronics.stario10.starxpandcommand.display.CursorState
import com.starmicronics.stario10.starxpandcommand.display.ImageParameter
import com.starmicronics.stario10.starxpandcommand.display.InternationalCharacterType
import com.starmicronics.stario10.starxpandcommand.display.PositionParameter

class DisplayBuilder {
    /**
     * The linked map's insertion order keeps category ahead of contents whenever the map is
     * iterated.
     */
    internal val parameters = linkedMapOf<String, Any>(
        "category" to "Display",
        "contents" to mutableListOf<Map<String, Any>>()
    )

    fun actionClearAll(): DisplayBuilder {
        parameters["contents"].let { contents ->
            contents as MutableList<Map<String, Any>>

            // Clearing takes no arguments, so the entry carries an empty parameter map instead of
            // leaving the key out.
            val params = mutableMapOf<String, Any>()

            contents.add(
                mutableMapOf(
                    "method" to "Action.Clear.All",
                    "parameter" to params
                )
            )
        }
        return this
    }

    fun actionClearLine(): DisplayBuilder {
        parameters["contents"].let { contents ->
            contents as MutableList<Map<String, Any>>

            val params = mutableMapOf<String, Any>()

            contents.add(
                mutableMapOf(
                    "method" to "Action.Clear.Line",
                    "parameter" to params
                )
            )
        }
        return this
    }

    fun actionSetBackLightState(on: Boolean): DisplayBuilder {
        parameters["contents"].let { contents ->
            contents as MutableList<Map<String, Any>>

            val params = mutableMapOf<String, Any>()

            // The Boolean is stored as is, so passing false still appends an entry, one that asks
            // for the back light to be off.
            params["on"] = on

            contents.add(
                mutableMapOf(
                    "method" to "Action.Set.BackLightState",
                    "parameter" to params
                )
            )
        }
        return this
    }

    fun actionSetContrast(value: Contrast): DisplayBuilder {
        parameters["contents"].let { contents ->
            contents as MutableList<Map<String, Any>>

            val params = mutableMapOf<String, Any>()

            params["value"] = ValueFormatter.contrastToString(value)

            contents.add(
                mutableMapOf(
                    "method" to "Action.Set.Contrast",
                    "parameter" to params
                )
            )
        }
        return this
    }

    fun actionSetCursorState(state: CursorState): DisplayBuilder {
        parameters["contents"].let { contents ->
            contents as MutableList<Map<String, Any>>

            val params = mutableMapOf<String, Any>()

            params["value"] = ValueFormatter.cursorStateToString(state)

            contents.add(
                mutableMapOf(
                    "method" to "Action.Set.CursorState",
                    "parameter" to params
                )
            )
        }
        return this
    }

    fun actionShowImage(parameter: ImageParameter): DisplayBuilder {
        // The image is resized to exactly 160 by 40 pixels whatever its aspect ratio, with
        // filtering on because the last argument is true.
        val scaledBitmap = Bitmap.createScaledBitmap(parameter.image, 160, 40, true);

        // copy makes a new mutable ARGB_8888 bitmap, so DitheredBitmap never works on the caller's
        // image, even when createScaledBitmap hands back the source unchanged.
        val mut160x40Bitmap = scaledBitmap.copy(Bitmap.Config.ARGB_8888, true)

        val bmp = DitheredBitmap(mut160x40Bitmap)

        // effectDiffusion selects dither(); only otherwise is threshold passed to applyThreshold,
        // so threshold is ignored when diffusion is on.
        if (parameter.effectDiffusion) {
            bmp.dither()
        } else {
            bmp.applyThreshold(parameter.threshold)
        }

        // Encoding runs after the chosen processing step, so source holds the dithered or
        // thresholded pixels.
        val source = bmp.toBase64()
        // Width is rounded up to a multiple of 8.
        val width = if ((bmp.width % 8) == 0) {
            bmp.width
        } else {
            // Example: a width of 163 leaves 163 % 8 = 3, so 5 is added to give 168, while a width
            // of 160 stays 160.
            bmp.width + (8 - (bmp.width % 8))
        }
        val height = bmp.height

        // The entry is appended only after all the image work has succeeded, so an exception above
        // leaves contents unchanged.
        parameters["contents"].let { contents ->
            contents as MutableList<Map<String, Any>>

            val params = mutableMapOf<String, Any>()

            params["source"] = source
            params["width"] = width
            params["height"] = height

            contents.add(
                mutableMapOf(
                    "method" to "Action.Show.Image",
                    "parameter" to params
                )
            )
        }
        return this
    }

    fun actionShowText(text: String): DisplayBuilder {
        parameters["contents"].let { contents ->
            contents as MutableList<Map<String, Any>>

            val params = mutableMapOf<String, Any>()

            // Only the escaped form from ValueFormatter is stored; the raw text is not kept.
            params["content"] = ValueFormatter.escapeString(text)

            contents.add(
                mutableMapOf(
                    "method" to "Action.Show.Text",
                    "parameter" to params
                )
            )
        }
        return this
    }

    fun styleCharacterEncoding(type: CharacterEncodingType): DisplayBuilder {
        parameters["contents"].let { contents ->
            contents as MutableList<Map<String, Any>>

            val params = mutableMapOf<String, Any>()

            // Style entries are ordinary list entries, so where they fall relative to
            // Action.Show.Text entries depends purely on call order.
            params["type"] = ValueFormatter.displayCharacterEncodingTypeToString(type)

            contents.add(
                mutableMapOf(
                    "method" to "Style.CharacterEncoding",
                    "parameter" to params
                )
            )
        }
        return this
    }

    fun styleCursorPositionTo(parameter: PositionParameter): DisplayBuilder {
        parameters["contents"].let { contents ->
            contents as MutableList<Map<String, Any>>

            val params = mutableMapOf<String, Any>()

            // The coordinates are copied straight from the parameter, with no range check against
            // the display size.
            params["x"] = parameter.x
            params["y"] = parameter.y

            contents.add(
                mutableMapOf(
                    "method" to "Style.CursorPositionTo",
                    "parameter" to params
                )
            )
        }
        return this
    }

    fun styleInternationalCharacter(type: InternationalCharacterType): DisplayBuilder {
        parameters["contents"].let { contents ->
            contents as MutableList<Map<String, Any>>

            val params = mutableMapOf<String, Any>()

            params["type"] = ValueFormatter.displayInternationalCharacterTypeToString(type)

            contents.add(
                mutableMapOf(
                    "method" to "Style.InternationalCharacter",
                    "parameter" to params
                )
            )
        }
        return this
    }
}
