/*
 * Checks parseReportDoc and cleanReportText on one Markdown report and one HTML report. Whole
 * ReportDoc values are compared by equality, so any extra or missing block fails the test. In the
 * Markdown case the hero comes from the arguments, the text before the first h2 becomes the first
 * section's overview, and each h2 opens a section whose blocks fall into a single note. In the
 * HTML case the hero, section tags, info cells, note cards with badges and the footer lines are
 * all taken from class names in the markup. cleanReportText flattens both into paragraphs
 * separated by blank lines.
 */
package com.fenroza

import com.fenroza.core.model.ReportBadgeKind
import com.fenroza.core.model.ReportBlock
import com.fenroza.core.model.ReportCell
import com.fenroza.core.model.ReportDoc
import com.fenroza.core.model.ReportHero
import com.fenroza.core.model.ReportNote
import com.fenroza.core.model.ReportSection
import com.fenroza.core.model.cleanReportText
import com.fenroza.core.model.parseReportDoc
import org.junit.Assert.assertEquals
import org.junit.Test

/** The report parser (core/model/ReportText.kt) on the two shapes a report's text comes in. */
class ReportTextTest {
    /**
     * Covers each Markdown block kind the parser handles, together with inline bold, code, links
     * and HTML entities.
     */
    private val markdown = """
        # 12月16日 阅读日报

        导语 **重点** 文字。

        ## 今日概览

        - 阅读 45 分钟
        1. 第一条

        | 书名 | 时长 |
        | --- | :---: |
        | 《活着》 | 45 分钟 |

        > 引用一行
        > 引用二行

        ---

        ## 明天可以
        段落 `code` 与 [链接](http://x.example) &amp; a &lt; b &#39;x&#39; &#x4E2D;
    """.trimIndent()

    @Test
    fun markdownReport() {
        val doc = parseReportDoc(markdown, heroTitle = "日报", eyebrow = "DAILY", subtitle = "12-16")
        // The numbered item becomes a Bullet that keeps its "1.", the table's alignment row is
        // dropped, the two quote lines are joined with a newline, the rule yields Divider, and
        // inline marks, links and entities reduce to plain text.
        val expected = ReportDoc(
            hero = ReportHero(eyebrow = "DAILY", title = "日报", subtitle = "12-16"),
            sections = listOf(
                ReportSection(
                    title = "今日概览",
                    overview = "导语 重点 文字。",
                    notes = listOf(ReportNote(blocks = listOf(
                        ReportBlock.Bullet("阅读 45 分钟"),
                        ReportBlock.Bullet("1. 第一条"),
                        ReportBlock.TableRow(listOf("书名", "时长"), isHeader = true),
                        ReportBlock.TableRow(listOf("《活着》", "45 分钟"), isHeader = false),
                        ReportBlock.Quote("引用一行\n引用二行"),
                        ReportBlock.Divider,
                    ))),
                ),
                ReportSection(
                    title = "明天可以",
                    notes = listOf(ReportNote(blocks = listOf(ReportBlock.Paragraph("段落 code 与 链接 & a < b 'x' 中")))),
                ),
            ),
            ok = true,
        )
        // In the plain text checked next, the divider and the table's separator row drop out,
        // table cells are joined with " | ", and the quote keeps its inner newline.
        assertEquals(expected, doc)
        // Without a hero title given, the leading h1 is the document's title.
        assertEquals(
            "12月16日 阅读日报\n\n今日概览\n\n导语 重点 文字。\n\n阅读 45 分钟\n\n1. 第一条\n\n书名 | 时长\n\n《活着》 | 45 分钟\n\n引用一行\n引用二行" +
                "\n\n明天可以\n\n段落 code 与 链接 & a < b 'x' 中",
            cleanReportText(markdown),
        )
    }

    /**
     * The parser reads the rp-hero, rp-sec-tag, rp-info-bar, rp-note-card, nc-badge,
     * rp-note-truncated and rp-footer classes. The span with class q is left out of the overview
     * text.
     */
    private val html = """
        <article><header class="rp-hero"><div class="rp-ribbon">周报</div><p class="eyebrow">FENROZA WEEKLY</p>
        <h1>第51周 阅读周报</h1><p class="sub">2026-12-14 ~ 2026-12-20</p><p class="byline">由你的记录整理</p></header>
        <main class="rp-body">
        <section><span class="rp-sec-tag">01 · 概览</span><h2>这一周的阅读</h2>
        <div class="rp-info-bar"><div class="cell"><span class="label">阅读时长</span><span class="value">45 分钟<small>比上期多 15 分钟</small></span></div><div class="cell"><span class="label">摘录</span><span class="value">2 条</span></div></div>
        <p class="rp-overview">7 天里有 <b>1</b> 天在读<span class="q">（引）</span>，R&amp;D。</p></section>
        <section><span class="rp-sec-tag">02 · 想法</span><h2>值得回看的想法</h2>
        <div class="rp-note-card"><div class="nc-head"><span class="nc-title">《活着》 第 12 页</span><span class="nc-badge excerpt">摘录</span></div><div class="rp-note-body"><blockquote>人是为活着<br>本身而活着</blockquote><p>想法：&ldquo;好&rdquo;</p><h3>小结</h3><ul><li>一</li><li>二</li></ul><table><thead><tr><th>书</th><th>分钟</th></tr></thead><tr><td>活着</td><td>45</td></tr></table></div></div>
        <div class="rp-note-card"><div class="nc-head"><span class="nc-title">全书</span><span class="nc-badge global">主读</span></div><div class="rp-note-body"><p>读了 45 分钟</p><p class="rp-note-truncated">另有 1 条想法未列出</p></div></div>
        </section></main>
        <footer class="rp-footer"><p>FenroZa 阅读周报</p><p>2026-12-14 ~ 2026-12-20</p></footer></article>
    """.trimIndent()

    @Test
    fun htmlReportWithHeroSectionsCellsAndNotes() {
        // The hero values follow the markup's order: ribbon, eyebrow, h1, sub, byline. A small
        // element inside a cell's value becomes that ReportCell's third field.
        val expected = ReportDoc(
            hero = ReportHero("周报", "FENROZA WEEKLY", "第51周 阅读周报", "2026-12-14 ~ 2026-12-20", "由你的记录整理"),
            sections = listOf(
                ReportSection(
                    tag = "01 · 概览",
                    title = "这一周的阅读",
                    cells = listOf(ReportCell("阅读时长", "45 分钟", "比上期多 15 分钟"), ReportCell("摘录", "2 条")),
                    overview = "7 天里有 1 天在读，R&D。",
                ),
                ReportSection(
                    tag = "02 · 想法",
                    title = "值得回看的想法",
                    notes = listOf(
                        ReportNote("《活着》 第 12 页", "摘录", ReportBadgeKind.EXCERPT, listOf(
                            ReportBlock.Quote("人是为活着\n本身而活着"),
                            ReportBlock.Paragraph("想法：“好”"),
                            ReportBlock.Heading("小结", 4),
                            ReportBlock.Bullet("一"),
                            ReportBlock.Bullet("二"),
                            ReportBlock.TableRow(listOf("书", "分钟"), isHeader = true),
                            ReportBlock.TableRow(listOf("活着", "45"), isHeader = false),
                        )),
                        ReportNote("全书", "主读", ReportBadgeKind.GLOBAL, listOf(
                            ReportBlock.Paragraph("读了 45 分钟"),
                            ReportBlock.Truncated("另有 1 条想法未列出"),
                        )),
                    ),
                ),
            ),
            footer = listOf("FenroZa 阅读周报", "2026-12-14 ~ 2026-12-20"),
            ok = true,
        )
        // Inside note bodies, br becomes a newline, h3 becomes a Heading of level 4, th rows are
        // headers, rp-note-truncated gives Truncated, and the badge's class picks ReportBadgeKind.
        assertEquals(expected, parseReportDoc(html))
        // Each cell is written as label：value with the small note in full-width parentheses, and a
        // note card as its title followed by its badge in parentheses. Only the first seven
        // paragraphs are compared.
        val text = cleanReportText(html).split("\n\n")
        assertEquals(
            listOf("第51周 阅读周报", "这一周的阅读", "阅读时长：45 分钟（比上期多 15 分钟）", "摘录：2 条", "7 天里有 1 天在读，R&D。", "值得回看的想法", "《活着》 第 12 页（摘录）"),
            text.take(7),
        )
    }
}
