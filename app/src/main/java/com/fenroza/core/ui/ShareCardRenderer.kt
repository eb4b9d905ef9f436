/*
 * Renders a composable off-screen into a Bitmap and hands the image on: to the gallery through
 * MediaStore, to a cache file exposed through the app's FileProvider, and to the system share sheet.
 * Rendering attaches a ComposeView to the Activity's decor view for one synchronous
 * measure/layout/draw pass into a software Bitmap, then removes it again before the next frame.
 */
package com.fenroza.core.ui

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Holds no state. render produces the Bitmap that both save functions take, and
 * saveToCacheForShare yields a content Uri of the kind shareImage sends.
 */
object ShareCardRenderer {

    /** 与清单中 FileProvider 的 authorities 一致（cache-path shared_images/）。 */
    private const val FILE_PROVIDER_AUTHORITY = "com.fenroza.fileprovider"
    /**
     * Subdirectory of cacheDir. It must lie under the FileProvider's configured cache-path, or
     * getUriForFile throws.
     */
    private const val SHARE_DIR = "shared_images"

    /**
     * 以 [widthDp] 宽度离屏排版 [content]，输出宽 widthDp × [scale] 像素的位图；
     * [context] 不在 Activity 内或内容高度为 0 时返回 null。
     */
    suspend fun render(
        context: Context,
        widthDp: Int,
        scale: Float,
        content: @Composable (Modifier) -> Unit,
    ): Bitmap? = withContext(Dispatchers.Main.immediate) {
        // Rendering needs a real window, so a context with no Activity or no decor view returns
        // null.
        val activity = context.findActivity() ?: return@withContext null
        val root = activity.window?.decorView as? ViewGroup ?: return@withContext null
        val density = activity.resources.displayMetrics.density
        // Layout happens at screen density. For example, 360 dp at density 3 lays out at 1080 px.
        val widthPx = (widthDp * density).roundToInt()
        val view = ComposeView(activity).apply {
            // The composition is disposed when the view detaches, which the removeView in finally
            // triggers.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindow)
            setContent { content(Modifier) }
        }
        // Attaching under the decor view lets the ComposeView find the window's lifecycle owners,
        // which it needs in order to compose.
        root.addView(view, ViewGroup.LayoutParams(widthPx, ViewGroup.LayoutParams.WRAP_CONTENT))
        try {
            // Width is exact and height is unbounded, so measuredHeight is the content's natural
            // height.
            view.measure(
                View.MeasureSpec.makeMeasureSpec(widthPx, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
            )
            val heightPx = view.measuredHeight
            // Returning here still runs finally, so the view is removed on this path too.
            if (heightPx <= 0) return@withContext null
            view.layout(0, 0, widthPx, heightPx)
            // factor converts layout pixels to output pixels. With scale 2 at density 3 it is
            // 0.667, so a 1080 px layout becomes a 720 px bitmap (360 dp × 2).
            val factor = scale / density
            val bitmap = Bitmap.createBitmap(
                (widthPx * factor).roundToInt().coerceAtLeast(1),
                (heightPx * factor).roundToInt().coerceAtLeast(1),
                Bitmap.Config.ARGB_8888,
            )
            val canvas = Canvas(bitmap)
            // Scaling the canvas draws the existing layout at output resolution without measuring
            // again.
            canvas.scale(factor, factor)
            view.draw(canvas)
            bitmap
        } finally {
            root.removeView(view)
        }
    }

    /** 以 PNG 存入系统相册（Pictures/FenroZa）；失败返回 null。 */
    fun saveToGallery(context: Context, bitmap: Bitmap): Uri? = runCatching {
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            // A millisecond timestamp keeps file names distinct between saves.
            put(MediaStore.Images.Media.DISPLAY_NAME, "fenroza_${System.currentTimeMillis()}.png")
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            // RELATIVE_PATH is only set on Android Q and later, so the Pictures/FenroZa folder
            // applies only there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.Images.Media.RELATIVE_PATH, "${Environment.DIRECTORY_PICTURES}/FenroZa")
            }
        }
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return@runCatching null
        val written = resolver.openOutputStream(uri)?.use {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
        } ?: false
        // If no stream opens or compress fails, the inserted row is deleted so no empty gallery
        // entry remains. Thrown exceptions also end as null through getOrNull.
        if (!written) {
            resolver.delete(uri, null, null)
            return@runCatching null
        }
        uri
    }.getOrNull()

    /** 以 PNG 写入 cacheDir/shared_images/，返回 FileProvider 的 content:// Uri；失败返回 null。 */
    fun saveToCacheForShare(context: Context, bitmap: Bitmap): Uri? = runCatching {
        // If the directory cannot be created, opening the file throws and the function returns
        // null.
        val dir = File(context.cacheDir, SHARE_DIR).apply { mkdirs() }
        val file = File(dir, "share_${System.currentTimeMillis()}.png")
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The authority must equal the manifest provider's. A file outside its paths makes
        // getUriForFile throw, which also gives null.
        FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, file)
    }.getOrNull()

    /** 打开系统分享面板（ACTION_SEND image/png）；无法启动时抛出异常。 */
    fun shareImage(context: Context, uri: Uri) {
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "image/png"
            putExtra(Intent.EXTRA_STREAM, uri)
            // The read grant lets the receiving app open the FileProvider Uri without holding its
            // own permission.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        val chooser = Intent.createChooser(send, "分享图片")
        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK,
        // otherwise startActivity throws.
        if (context !is Activity) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(chooser)
    }
}
