/*
 * Stand-in for Readium (org.readium.r2.*), which the package registry here doesn't serve; it holds
 * only the members the app calls. The parser reads an EPUB from its zip: META-INF/container.xml
 * names the OPF package document, whose metadata gives the title, whose manifest and spine give the
 * reading order, and whose nav document (EPUB 3) or NCX (EPUB 2) gives the table of contents. Without
 * either, the table of contents is built from each chapter's own heading.
 */
package org.readium.r2.streamer.parser

import android.content.Context
import java.io.IOException
import java.util.zip.ZipFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Metadata
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.asset.Asset
import org.readium.r2.shared.util.asset.AssetRetriever
import org.readium.r2.shared.util.http.HttpClient
import org.readium.r2.shared.util.markup.MarkupToken
import org.readium.r2.shared.util.markup.chapterContent
import org.readium.r2.shared.util.markup.collapsedOrNull
import org.readium.r2.shared.util.markup.decodeText
import org.readium.r2.shared.util.markup.resolveHref
import org.readium.r2.shared.util.markup.tokenizeMarkup

interface PublicationParser {
    /**
     * Readium's own PublicationParser.parse also takes an optional warning logger and returns
     * Try<Publication.Builder, ParseError>. This stub returns a finished Publication instead, and
     * on failure it returns whatever Exception was thrown.
     */
    suspend fun parse(asset: Asset): Try<Publication, Exception>
}

/** [pdfFactory] stands for Readium's PDF engine; only EPUB is read here, so it is never used. */
class DefaultPublicationParser(
    context: Context,
    httpClient: HttpClient,
    assetRetriever: AssetRetriever,
    pdfFactory: Any? = null,
) : PublicationParser {

    /** A zip that isn't a readable EPUB is a failure, and the zip is closed. */
    override suspend fun parse(asset: Asset): Try<Publication, Exception> = withContext(Dispatchers.IO) {
        try {
            // Readium's DefaultPublicationParser chooses a format-specific parser (EPUB, PDF,
            // audiobook, images and others) from the asset's format. This stub sends every asset
            // to the EPUB reader, so an asset without META-INF/container.xml comes back as a
            // failure.
            Try.Success(parseEpub(asset.zip))
        } catch (e: Exception) {
            runCatching { asset.zip.close() }
            Try.Failure(e)
        }
    }
}

private class ManifestItem(val id: String, val href: String, val mediaType: String?, val properties: List<String>)

private fun ZipFile.readText(path: String): String? =
    getEntry(path)?.let { entry -> getInputStream(entry).use { decodeText(it.readBytes()) } }

private fun parseEpub(zip: ZipFile): Publication {
    val container = zip.readText("META-INF/container.xml")
        ?: throw IOException("META-INF/container.xml is missing")
    val rootfiles = tokenizeMarkup(container).filterIsInstance<MarkupToken.Start>().filter { it.name == "rootfile" }
    val opfPath = (rootfiles.firstOrNull { it.attributes["media-type"] == "application/oebps-package+xml" } ?: rootfiles.firstOrNull())
        ?.attributes?.get("full-path")
        ?.let { resolveHref("", it) }
        ?: throw IOException("container.xml names no package document")
    val opf = zip.readText(opfPath) ?: throw IOException("package document $opfPath is missing")

    var title: String? = null
    var inMetadata = false
    var inTitle = false
    val titleText = StringBuilder()
    val manifest = LinkedHashMap<String, ManifestItem>()
    val spine = ArrayList<String>()
    var spineToc: String? = null
    for (token in tokenizeMarkup(opf)) {
        when (token) {
            is MarkupToken.Start -> when (token.name) {
                "metadata" -> inMetadata = !token.selfClosing
                "title" -> if (inMetadata && title == null && !token.selfClosing) inTitle = true
                "item" -> {
                    val id = token.attributes["id"]
                    val href = token.attributes["href"]
                    if (id != null && href != null) {
                        manifest[id] = ManifestItem(
                            id = id,
                            href = resolveHref(opfPath, href),
                            mediaType = token.attributes["media-type"],
                            properties = token.attributes["properties"].orEmpty().split(' ', '\t', '\n').filter { it.isNotEmpty() },
                        )
                    }
                }
                "spine" -> spineToc = token.attributes["toc"]
                "itemref" -> token.attributes["idref"]?.let { spine += it }
            }
            is MarkupToken.End -> when (token.name) {
                "metadata" -> inMetadata = false
                "title" -> if (inTitle) {
                    inTitle = false
                    title = titleText.toString().collapsedOrNull()
                }
            }
            is MarkupToken.Text -> if (inTitle) titleText.append(token.text)
        }
    }

    val readingOrder = spine.mapNotNull { manifest[it] }.map { Link(href = it.href, mediaType = it.mediaType) }
    if (readingOrder.isEmpty()) throw IOException("the spine is empty")

    val navItem = manifest.values.firstOrNull { "nav" in it.properties }
    val ncxItem = spineToc?.let { manifest[it] }
        ?: manifest.values.firstOrNull { it.mediaType == "application/x-dtbncx+xml" }
    val toc = navItem?.let { item -> zip.readText(item.href)?.let { parseNav(item.href, it) } }.orEmpty()
        .ifEmpty { ncxItem?.let { item -> zip.readText(item.href)?.let { parseNcx(item.href, it) } }.orEmpty() }
        .ifEmpty {
            // Readium leaves the table of contents empty when neither the nav document nor the NCX
            // gives entries. This stub instead builds one link per chapter from that chapter's
            // heading and skips chapters that have no heading.
            readingOrder.mapNotNull { link ->
                zip.readText(link.href)?.let { chapterContent(it).heading }?.let { Link(href = link.href, title = it) }
            }
        }

    // Only the title reaches Metadata here. Readium's EPUB parser also fills authors, language,
    // identifier, reading progression and more from the package document.
    return Publication(
        metadata = Metadata(title),
        readingOrder = readingOrder,
        tableOfContents = toc,
        zip = zip,
    )
}

/** The links of the nav element typed "toc" (else of the first nav), in document order. */
private fun parseNav(path: String, xhtml: String): List<Link> {
    val tokens = tokenizeMarkup(xhtml)
    val navs = tokens.filterIsInstance<MarkupToken.Start>().filter { it.name == "nav" }
    val target = navs.firstOrNull { nav -> nav.attributes["type"].orEmpty().split(' ').contains("toc") } ?: navs.firstOrNull()
        ?: return emptyList()
    val links = ArrayList<Link>()
    var navDepth = 0
    var inTarget = false
    var href: String? = null
    val label = StringBuilder()
    for (token in tokens) {
        when (token) {
            is MarkupToken.Start -> when {
                token === target -> {
                    inTarget = true
                    navDepth = 1
                }
                inTarget && token.name == "nav" && !token.selfClosing -> navDepth++
                inTarget && token.name == "a" && !token.selfClosing -> {
                    href = token.attributes["href"]
                    label.setLength(0)
                }
            }
            is MarkupToken.End -> when {
                inTarget && token.name == "nav" -> {
                    navDepth--
                    if (navDepth == 0) inTarget = false
                }
                inTarget && token.name == "a" -> {
                    href?.let { links += Link(href = resolveHref(path, it), title = label.toString().collapsedOrNull()) }
                    href = null
                }
            }
            is MarkupToken.Text -> if (href != null) label.append(token.text)
        }
    }
    return links
}

/** The navPoints of the NCX navMap, flattened in document order. */
private fun parseNcx(path: String, xml: String): List<Link> {
    class Entry(val label: StringBuilder = StringBuilder(), var src: String? = null)
    val entries = ArrayList<Entry>()
    val open = ArrayList<Entry>()
    var inLabel = false
    var inText = false
    for (token in tokenizeMarkup(xml)) {
        when (token) {
            is MarkupToken.Start -> when (token.name) {
                "navpoint" -> if (!token.selfClosing) Entry().also { entries += it; open += it }
                "navlabel" -> inLabel = !token.selfClosing
                "text" -> inText = inLabel && !token.selfClosing
                "content" -> open.lastOrNull()?.let { if (it.src == null) it.src = token.attributes["src"] }
            }
            is MarkupToken.End -> when (token.name) {
                "navpoint" -> if (open.isNotEmpty()) open.removeAt(open.lastIndex)
                "navlabel" -> inLabel = false
                "text" -> inText = false
            }
            is MarkupToken.Text -> if (inLabel && inText) open.lastOrNull()?.label?.append(token.text)
        }
    }
    return entries.mapNotNull { entry ->
        entry.src?.let { Link(href = resolveHref(path, it), title = entry.label.toString().collapsedOrNull()) }
    }
}
