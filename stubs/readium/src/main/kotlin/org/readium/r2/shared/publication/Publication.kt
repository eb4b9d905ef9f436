/*
 * Stand-in for Readium (org.readium.r2.*), which the package registry here doesn't serve; it holds
 * only the members the app calls. A Publication is an opened EPUB: its title, its reading order
 * (the spine), its table of contents, and the zip its resources are read from until close().
 */
package org.readium.r2.shared.publication

import java.util.zip.ZipFile

/** A resource of the publication. [href] is a path from the zip's root, with a fragment in the TOC. */
class Link(
    val href: String,
    val mediaType: String? = null,
    val title: String? = null,
)

class Metadata(val title: String?)

class Publication internal constructor(
    val metadata: Metadata,
    val readingOrder: List<Link>,
    val tableOfContents: List<Link>,
    private val zip: ZipFile,
) {
    /** The bytes of the resource at [href] (fragment ignored), or null when the zip has no such entry. */
    internal fun read(href: String): ByteArray? {
        val entry = zip.getEntry(href.substringBefore('#')) ?: return null
        return zip.getInputStream(entry).use { it.readBytes() }
    }

    /** The uncompressed size of the resource at [href], or -1 when unknown. */
    internal fun length(href: String): Long = zip.getEntry(href.substringBefore('#'))?.size ?: -1L

    /** Closes the zip; resources can't be read afterwards. */
    fun close() {
        zip.close()
    }
}
