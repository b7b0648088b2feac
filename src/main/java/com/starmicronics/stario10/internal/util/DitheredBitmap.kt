package com.starmicronics.stario10.internal.util

import android.graphics.Bitmap
import android.graphics.Color
import android.util.Base64

/**
 * Turns a bitmap into black and white dots for printing: by error diffusion or by a threshold,
 * then packs each row into bytes, leftmost dot in the highest bit, 1 for black. Rows are padded
 * with white up to whole bytes. Transparent pixels count as white paper.
 */
internal class DitheredBitmap(bitmap: Bitmap) {
    val width: Int = bitmap.width
    val height: Int = bitmap.height

    /** Gray level of each pixel, 0 (black) to 255 (white), row by row. */
    private val levels = IntArray(width * height).also { pixels ->
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        for (i in pixels.indices) {
            val p = pixels[i]
            // Integer weights 0.299 R + 0.587 G + 0.114 B. White gives 255 and pure red gives
            // 255*299/1000 = 76.
            val luminance = (Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000
            // Blends toward white by alpha. Fully transparent gives 255, and black at alpha 128
            // gives 255 - 255*128/255 = 127.
            pixels[i] = 255 - (255 - luminance) * Color.alpha(p) / 255
        }
    }

    /**
     * All false until dither or applyThreshold runs, so calling toBase64 before either gives an
     * all-white image.
     */
    private var black = BooleanArray(levels.size)

    /**
     * Floyd-Steinberg error diffusion: each pixel is set to the nearer of black and white, and the
     * difference is passed on to the pixels not yet visited (7/16 right, 3/16 lower left, 5/16
     * below, 1/16 lower right).
     */
    fun dither() {
        // Works on a copy so levels stays intact, and dither or applyThreshold can run again
        // later.
        val work = levels.copyOf()
        for (y in 0 until height) {
            for (x in 0 until width) {
                val i = y * width + x
                black[i] = work[i] < 128
                // The error is negative when a pixel turns white and positive when it turns black.
                // Integer division drops the remainders.
                val error = work[i] - if (black[i]) 0 else 255
                if (x + 1 < width) work[i + 1] += error * 7 / 16
                if (y + 1 < height) {
                    if (x > 0) work[i + width - 1] += error * 3 / 16
                    work[i + width] += error * 5 / 16
                    if (x + 1 < width) work[i + width + 1] += error / 16
                }
            }
        }
    }

    /**
     * A pixel whose gray level is below threshold becomes black, any other white.
     */
    fun applyThreshold(threshold: Int) {
        black = BooleanArray(levels.size) { levels[it] < threshold }
    }

    fun toBase64(): String {
        // Rows round up to whole bytes. Width 10 takes 2 bytes per row, and the last 6 bits stay 0
        // (white).
        val rowBytes = (width + 7) / 8
        val data = ByteArray(rowBytes * height)
        for (y in 0 until height) {
            for (x in 0 until width) {
                if (black[y * width + x]) {
                    val j = y * rowBytes + x / 8
                    // For example, x = 9 sets bit 0x40 of the row's second byte.
                    data[j] = (data[j].toInt() or (0x80 ushr (x % 8))).toByte()
                }
            }
        }
        return Base64.encodeToString(data, Base64.NO_WRAP)
    }
}
