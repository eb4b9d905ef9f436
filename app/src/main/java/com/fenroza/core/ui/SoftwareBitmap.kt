/*
 * Downloads an image with a separate plain OkHttp client, so none of NetworkModule's interceptors
 * apply and the URL must be absolute.
 */
package com.fenroza.core.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

private val downloadClient: OkHttpClient by lazy { OkHttpClient() }

/**
 * 下载图片为软件位图（BitmapFactory 默认 ARGB_8888，非 HARDWARE），可直接画进离屏 Canvas。
 * 任何失败返回 null。
 */
suspend fun downloadSoftwareBitmap(url: String): Bitmap? = withContext(Dispatchers.IO) {
    try {
        // A non-2xx status or a missing body gives null, and use closes the response either way.
        downloadClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) null
            else response.body?.byteStream()?.use { BitmapFactory.decodeStream(it) }
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        null
    }
}
