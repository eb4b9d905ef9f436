/*
 * Stand-in for Readium (org.readium.r2.*), which the package registry here doesn't serve; it holds
 * only the members the app calls. The retriever opens a local file as a zip archive; the parser
 * reads the EPUB inside it.
 */
package org.readium.r2.shared.util.asset

import android.content.ContentResolver
import java.io.File
import java.util.zip.ZipFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.http.HttpClient

/** An opened book file: the zip archive the publication is read from. */
class Asset internal constructor(internal val zip: ZipFile)

class AssetRetriever(
    contentResolver: ContentResolver,
    httpClient: HttpClient,
) {
    /** Opens [file] as a zip archive; a missing or non-zip file is a failure. */
    suspend fun retrieve(file: File): Try<Asset, Exception> = withContext(Dispatchers.IO) {
        try {
            Try.Success(Asset(ZipFile(file)))
        } catch (e: Exception) {
            Try.Failure(e)
        }
    }
}
