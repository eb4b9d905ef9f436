/*
 * Reads an image from a content Uri, shrinks it, and encodes it as a single-line Base64 JPEG
 * string, all on the IO dispatcher.
 */
package com.fenroza.core.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 把选中的封面压缩成 Base64 JPEG（不带 data: 前缀），供手动录书的 cover_base64 使用。 */
object ImageCompressor {
    private const val MAX_SIDE = 1024
    private const val QUALITY = 80

    /** 最长边缩到 [MAX_SIDE] 以内后按 JPEG 压缩；读不出图片时返回 null。 */
    suspend fun toBase64Jpeg(context: Context, uri: Uri): String? = withContext(Dispatchers.IO) {
        try {
            val source = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
                ?: return@withContext null
            // Only the longest side is bounded. For example, 3000×2000 gets ratio 1024/3000 and
            // becomes 1024×682, while images of 1024 or less keep their size.
            val longest = maxOf(source.width, source.height)
            val bitmap = if (longest > MAX_SIDE) {
                val ratio = MAX_SIDE.toFloat() / longest
                Bitmap.createScaledBitmap(
                    source,
                    (source.width * ratio).toInt().coerceAtLeast(1),
                    (source.height * ratio).toInt().coerceAtLeast(1),
                    true,
                )
            } else {
                source
            }
            val out = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, out)
            Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
    }
}
