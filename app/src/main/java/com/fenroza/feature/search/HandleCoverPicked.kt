/*
 * Turns a picked cover image into a Base64 JPEG for manual entry and resets the picking flag
 * either way.
 */
package com.fenroza.feature.search

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.fenroza.core.ui.ImageCompressor

/**
 * Compresses a picked cover image to Base64-Jpeg and hands it to the ViewModel.
 * Clears the picking flag once compression returns and shows a toast if the
 * image could not be read.
 */
internal suspend fun handleCoverPicked(
    context: Context,
    uri: Uri,
    viewModel: SearchViewModel,
    isPickingCoverState: MutableState<Boolean>,
    toastState: MutableState<String?>,
) {
    val base64Jpeg = ImageCompressor.toBase64Jpeg(context, uri)
    // Reset before branching so the flag clears on both success and failure.
    isPickingCoverState.value = false
    if (base64Jpeg == null) {
        toastState.value = "封面读取失败，请换一张试试"
    } else {
        // The uri string is passed along with the encoded image.
        viewModel.onManualCoverPicked(base64Jpeg, uri.toString())
    }
}
