package com.priralor.cementask.util

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream

object ImageUtils {

    /**
     * JPEG-compresses [src], lowering the quality in steps of 10 until the result is at most
     * [maxByteSize] bytes (or the quality reaches 0).
     */
    fun compressByQuality(src: Bitmap, maxByteSize: Long): ByteArray {
        val out = ByteArrayOutputStream()
        var quality = 100
        while (true) {
            out.reset()
            src.compress(Bitmap.CompressFormat.JPEG, quality, out)
            if (out.size() <= maxByteSize || quality <= 0) return out.toByteArray()
            quality -= 10
        }
    }
}
