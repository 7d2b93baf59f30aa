/*
 * Encodes a bitmap as PNG bytes in memory. PNG is lossless, so the quality of 100 has no effect.
 */
package com.raltalor.purple.android.utils.bitmap

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream

object BitmapEncoder {

    fun encode(bitmap: Bitmap): ByteArray =
        ByteArrayOutputStream().use {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
            it.toByteArray()
        }
}
