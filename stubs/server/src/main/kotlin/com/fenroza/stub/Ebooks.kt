// Stand-in for the FenroZa app's backend, which can't be had here.
// Ebooks: at startup an EPUB 3 file is built for each catalogue book that ships a text in the
// resources (mimetype stored first, container.xml, OPF with manifest/spine, nav + NCX, XHTML
// chapters); served by ebook id, with reading progress kept per user and book.
package com.fenroza.stub

import java.io.ByteArrayOutputStream
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * At startup, builds an in-memory EPUB 3 archive for each book whose ebook text yields at least
 * one chapter, starting a new chapter at each "# " line. It serves that ebook's info by book id
 * and its bytes by ebook id. Posted reading progress is clamped to 0–100, rounded, stored per user
 * and book, and moves a "want" shelf entry to "reading".
 */
private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

/** "# Title" starts a chapter; "//" lines are comments; every other non-blank line is a paragraph. */
private fun chaptersOf(text: String): List<Pair<String, List<String>>> {
    val out = mutableListOf<Pair<String, MutableList<String>>>()
    for (line in text.lines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("//") }) {
        if (line.startsWith("# ")) out += line.removePrefix("# ").trim() to mutableListOf()
        else if (out.isEmpty()) out += "正文" to mutableListOf(line)
        else out.last().second += line
    }
    return out
}

fun epubOf(b: BookRec, chapters: List<Pair<String, List<String>>>): ByteArray {
    val id = b.isbn?.let { "urn:isbn:" + it.filter { c -> c.isDigit() || c == 'X' } } ?: "urn:fenroza:book:${b.id}"
    val title = esc(b.title)
    val modified = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()
    val bos = ByteArrayOutputStream()
    ZipOutputStream(bos).use { z ->
        val mt = "application/epub+zip".toByteArray(Charsets.US_ASCII)
        z.putNextEntry(ZipEntry("mimetype").apply {
            method = ZipEntry.STORED; size = mt.size.toLong(); compressedSize = mt.size.toLong(); crc = CRC32().apply { update(mt) }.value
        })
        z.write(mt)
        z.closeEntry()
        fun put(name: String, text: String) {
            z.putNextEntry(ZipEntry(name))
            z.write(text.toByteArray(Charsets.UTF_8))
            z.closeEntry()
        }
        put("META-INF/container.xml", """<?xml version="1.0" encoding="UTF-8"?>
<container version="1.0" xmlns="urn:oasis:names:tc:opendocument:xmlns:container">
  <rootfiles><rootfile full-path="OEBPS/content.opf" media-type="application/oebps-package+xml"/></rootfiles>
</container>
""")
        val items = chapters.indices.joinToString("\n") { """    <item id="c${it + 1}" href="chapter${it + 1}.xhtml" media-type="application/xhtml+xml"/>""" }
        val refs = chapters.indices.joinToString("\n") { """    <itemref idref="c${it + 1}"/>""" }
        put("OEBPS/content.opf", """<?xml version="1.0" encoding="UTF-8"?>
<package xmlns="http://www.idpf.org/2007/opf" version="3.0" unique-identifier="bookid" xml:lang="zh">
  <metadata xmlns:dc="http://purl.org/dc/elements/1.1/">
    <dc:identifier id="bookid">${esc(id)}</dc:identifier>
    <dc:title>$title</dc:title>
    <dc:creator>${esc(b.author)}</dc:creator>
    <dc:language>zh</dc:language>
    ${b.publisher?.let { "<dc:publisher>${esc(it)}</dc:publisher>" }.orEmpty()}
    <meta property="dcterms:modified">$modified</meta>
  </metadata>
  <manifest>
    <item id="nav" href="nav.xhtml" media-type="application/xhtml+xml" properties="nav"/>
    <item id="ncx" href="toc.ncx" media-type="application/x-dtbncx+xml"/>
    <item id="css" href="style.css" media-type="text/css"/>
$items
  </manifest>
  <spine toc="ncx">
$refs
  </spine>
</package>
""")
        put("OEBPS/nav.xhtml", """<?xml version="1.0" encoding="UTF-8"?>
<!DOCTYPE html>
<html xmlns="http://www.w3.org/1999/xhtml" xmlns:epub="http://www.idpf.org/2007/ops" xml:lang="zh" lang="zh">
<head><title>目录</title><link rel="stylesheet" type="text/css" href="style.css"/></head>
<body>
  <nav epub:type="toc" id="toc"><h1>目录</h1>
    <ol>
${chapters.withIndex().joinToString("\n") { (i, c) -> """      <li><a href="chapter${i + 1}.xhtml">${esc(c.first)}</a></li>""" }}
    </ol>
  </nav>
</body>
</html>
""")
        put("OEBPS/toc.ncx", """<?xml version="1.0" encoding="UTF-8"?>
<ncx xmlns="http://www.daisy.org/z3986/2005/ncx/" version="2005-1">
  <head><meta name="dtb:uid" content="${esc(id)}"/></head>
  <docTitle><text>$title</text></docTitle>
  <navMap>
${chapters.withIndex().joinToString("\n") { (i, c) -> """    <navPoint id="n${i + 1}" playOrder="${i + 1}"><navLabel><text>${esc(c.first)}</text></navLabel><content src="chapter${i + 1}.xhtml"/></navPoint>""" }}
  </navMap>
</ncx>
""")
        put("OEBPS/style.css", "body { font-family: serif; line-height: 1.8; margin: 0 1em; }\nh1 { font-size: 1.4em; text-align: center; margin: 1.5em 0 1em; }\np { text-indent: 2em; margin: 0.4em 0; }\n")
        chapters.forEachIndexed { i, (t, paras) ->
            put("OEBPS/chapter${i + 1}.xhtml", """<?xml version="1.0" encoding="UTF-8"?>
<!DOCTYPE html>
<html xmlns="http://www.w3.org/1999/xhtml" xml:lang="zh" lang="zh">
<head><title>${esc(t)}</title><link rel="stylesheet" type="text/css" href="style.css"/></head>
<body>
  <section id="s${i + 1}">
    <h1>${esc(t)}</h1>
${paras.joinToString("\n") { "    <p>${esc(it)}</p>" }}
  </section>
</body>
</html>
""")
        }
    }
    return bos.toByteArray()
}

fun StubServer.buildEbooks() {
    for (b in store.books.filter { it.ebookText != null }) {
        val chapters = chaptersOf(b.ebookText!!)
        if (chapters.isEmpty()) continue
        store.ebooks += EbookRec(store.nextId("ebook"), b.id, "${b.title}.epub", epubOf(b, chapters), now())
    }
}

private fun ProgressRec.toWire(bookId: Long) = ReadingProgress(bookId, percentage, cfi, chapterTitle, chapterIndex, charOffset, updateTime)

fun StubServer.ebookRoutes(r: Req): Resp? {
    val u = user(r)
    r.on("GET", "ebooks", "book", "*")?.let { (bid) ->
        val e = store.ebooks.firstOrNull { it.bookId == bid.idOr404("书籍") } ?: fail(404, "这本书还没有上传电子书")
        return ok(EbookInfo(e.id, e.bookId, e.fileName, "epub", e.bytes.size.toLong(), e.createTime))
    }
    r.on("GET", "ebooks", "*", "file")?.let { (id) ->
        val e = store.ebooks.firstOrNull { it.id == id.idOr404("电子书") } ?: fail(404, "电子书不存在", 404)
        return Resp.Bytes(200, "application/epub+zip", e.bytes, "ebook-${e.id}.epub")
    }
    r.on("GET", "ebooks", "progress", "*")?.let { (bid) ->
        val bookId = bid.idOr404("书籍")
        return ok<ReadingProgress?>(store.progress[u.id to bookId]?.toWire(bookId))
    }
    r.on("POST", "ebooks", "progress", "*")?.let { (bid) ->
        val bookId = bid.idOr404("书籍")
        store.book(bookId)?.takeIf { it.ownerId == null || it.ownerId == u.id } ?: fail(404, "书籍不存在")
        val b = r.body
        val pct = b.double("percentage") ?: fail(400, "缺少阅读进度 percentage")
        if (pct.isNaN()) fail(400, "阅读进度不合法")
        val t = now()
        val p = ProgressRec(round2(pct.coerceIn(0.0, 100.0)), b.str("cfi"), b.str("chapter_title").orEmpty(), b.int("chapter_index"), b.int("char_offset"), t)
        store.progress[u.id to bookId] = p
        store.shelfEntry(u, bookId)?.let { s ->
            s.lastReadTime = t
            if (s.status == "want") s.setStatus("reading")
        }
        return ok(p.toWire(bookId), "进度已保存")
    }
    return null
}
