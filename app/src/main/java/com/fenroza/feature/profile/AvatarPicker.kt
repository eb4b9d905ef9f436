/*
 * Reads a picked image off the main thread, then uploads its bytes or shows a read-failure toast.
 */
package com.fenroza.feature.profile

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ProfileViewModel.uploadPickedAvatar(
    context: Context,
    uri: Uri,
    toast: MutableState<String>,
) {
    val bytes = withContext(Dispatchers.IO) {
        // Any thrown error becomes null instead of propagating.
        runCatching {
            val resolver = context.contentResolver
            resolver.openInputStream(uri)?.use { it.readBytes() }
        }
            .getOrNull()
    }
    // Null means an error or no stream; zero bytes also count as failure.
    if (bytes == null || bytes.isEmpty()) {
        toast.value = "图片读取失败"
        return
    }
    uploadAvatar(bytes)
}
