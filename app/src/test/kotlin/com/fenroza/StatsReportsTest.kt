/*
 * Drives the stats tab and the report screens from data the test posts with java.net.http.
 * reader() stores the token and shelf id in fields, so it must run before record(), excerpt() or
 * any send(). Each UI test then signs in through the app and checks the figures it shows.
 * heatmapLevels gives StatsViewModel a proxy ApiService with fixed trend data to check the
 * heatmap's layout. ReportTabsTest answers report requests out of order and checks that only the
 * latest tab's answer reaches the list.
 */
package com.fenroza

import android.app.Application
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.fenroza.core.data.ReportRepository
import com.fenroza.core.data.StatsRepository
import com.fenroza.core.model.ApiEnvelope
import com.fenroza.core.model.ExcerptDay
import com.fenroza.core.model.InsightReportItem
import com.fenroza.core.model.TrendDay
import com.fenroza.core.network.ApiService
import com.fenroza.feature.report.ReportTab
import com.fenroza.feature.report.ReportViewModel
import com.fenroza.feature.stats.HeatDay
import com.fenroza.feature.stats.HeatMonth
import com.fenroza.feature.stats.HeatWeek
import com.fenroza.feature.stats.StatsViewModel
import java.lang.reflect.Proxy
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.IsoFields
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Stats tab and reports (daily, weekly, monthly) from the user's records and excerpts on the stand-in. */
class StatsReportsTest : AppTest() {
    /**
     * Dates are relative to the day of the run, so expected labels are computed from it rather
     * than fixed.
     */
    private val today: LocalDate = LocalDate.now()
    /**
     * The first book with no ownerId, which any new user can put on the shelf.
     */
    private val book = server.store.books.first { it.ownerId == null }
    private lateinit var token: String
    private var shelfId = 0L

    /**
     * The status code is not read; callers either parse the body or ignore it.
     */
    private fun send(method: String, path: String, json: String): String =
        HttpClient.newHttpClient().send(
            HttpRequest.newBuilder(URI("${server.apiBase}/$path")).header("Content-Type", "application/json")
                .header("Authorization", "Bearer $token").method(method, HttpRequest.BodyPublishers.ofString(json)).build(),
            HttpResponse.BodyHandlers.ofString(),
        ).body()

    /** A new user with the catalogue's first book on the shelf; returns the email. */
    private fun reader(): String {
        val email = newEmail()
        registerUser(email, "secret123")
        token = accessToken(email, "secret123")
        val item = send("POST", "shelf/", """{"book_id":${book.id},"read_status":"reading"}""")
        // The shelf item's id, taken from data.id in the response envelope, is what the records
        // are tied to.
        shelfId = Json.parseToJsonElement(item).jsonObject["data"]!!.jsonObject["id"]!!.jsonPrimitive.long
        return email
    }

    private fun record(day: LocalDate, minutes: Int, pages: Int) {
        // LocalDateTime prints 07:00 without seconds, so ":00" is appended to both times, giving
        // for example dayT07:00:00 and, for 45 minutes, dayT07:45:00.
        val start = day.atTime(7, 0)
        send("POST", "records/", """{"user_book_id":$shelfId,"start_time":"$start:00","end_time":"${start.plusMinutes(minutes.toLong())}:00","read_pages":$pages}""")
    }

    /**
     * content and reflection are spliced into the JSON unescaped, so they must not contain quotes.
     */
    private fun excerpt(content: String, reflection: String) =
        send("POST", "excerpts/", """{"book_id":${book.id},"content":"$content","reflection":"$reflection"}""")

    private fun login(email: String) {
        passwordLogin(email, "secret123")
        waitForText("首页")
    }

    private fun openReports() {
        rule.onNode(hasContentDescription("阅读报告")).performClick()
        waitForText("阅读报告")
    }

    @Test
    fun statsTab() {
        val email = reader()
        record(today, 45, 10)
        // Monday of this week minus one day is the Sunday that ends the previous ISO week, so this
        // record falls outside the current week.
        val lastSunday = today.with(DayOfWeek.MONDAY).minusDays(1)
        record(lastSunday, 30, 20)
        excerpt("人是为活着本身而活着", "")
        send("PUT", "auth/profile", """{"year_read_target":12}""")
        send("PUT", "shelf/$shelfId", """{"read_status":"done"}""")
        login(email)
        click("统计")
        // 年度 is selected first: both records count in the year (unless last Sunday was last year)
        waitForText(if (lastSunday.year == today.year) "1.3" else "0.8")
        waitForText("在读 1 本")
        // A target of 12 with one book done leaves 11 to go.
        waitForText("目标 12 本，还差 11 本")
        // 1 of 12 is about 8.3%, which is shown as 8%.
        waitForText("8%")
        click("本周")
        // This week holds only today's 45 minutes, which is 0.8 hours.
        waitForText("0.8")
        waitForText("想法 1 条 · 划线 0 条 · 活跃 1 天")
        // Heatmap cells are described by their ISO date. The reading map's cell for today comes
        // first, and the excerpt map's cell second.
        val cells = rule.onAllNodesWithContentDescription(today.toString())
        // a tap by its click action: the chat button floats over the map's last column
        cells[0].performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        waitForText("$today · 45 分钟")
        cells[1].performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        waitForText("$today · 1 条摘抄")
        waitForText(book.title)
        waitForText("30 分钟")
    }

    @Test
    fun heatmapLevels() {
        // Wednesday first: two blank cells lead the week
        val dates = (9..13).map { "2026-12-%02d".format(it) }
        val minutes = listOf(0, 29, 30, 60, 120)
        val counts = listOf(0, 2, 3, 6, 8)
        // The proxy answers by method name: the two trend calls get the fixed lists, and any other
        // call gets an envelope with code 500.
        val api = Proxy.newProxyInstance(ApiService::class.java.classLoader, arrayOf(ApiService::class.java)) { _, m, _ ->
            when (m.name) {
                "readingTrend" -> ApiEnvelope(200, data = dates.zip(minutes) { d, v -> TrendDay(d, v) })
                "excerptTrendRaw" -> ApiEnvelope(200, data = dates.zip(counts) { d, v -> ExcerptDay(d, v) }, noteTotal = 15, highlightTotal = 4)
                else -> ApiEnvelope<Any>(500)
            }
        } as ApiService
        val vm = StatsViewModel(StatsRepository(api))
        // Polls for up to 5 s until the view model's loading has filled both sets of weeks.
        rule.waitUntil(5_000) { vm.uiState.value.readingWeeks.isNotEmpty() && vm.uiState.value.excerptWeeks.isNotEmpty() }
        // A week row is two blank leading cells, then the five days in order, each with its index
        // in the list.
        fun week(values: List<Int>) = HeatWeek(listOf(HeatDay(blank = true), HeatDay(blank = true)) +
            dates.indices.map { HeatDay(dates[it], it, false, values[it]) })
        val s = vm.uiState.value
        assertEquals(listOf(week(minutes)), s.readingWeeks)
        assertEquals(listOf(week(counts)), s.excerptWeeks)
        // All five days fall in one month, so there is a single month label starting at week 0.
        assertEquals(listOf(HeatMonth("12月", 0)), s.readingMonths)
        // Active days count the non-zero values: four of the five in each list. The note and
        // highlight totals come straight from the envelope.
        assertEquals(listOf(4, 4, 15, 4), listOf(s.readingActiveDays, s.excerptActiveDays, s.noteTotal, s.highlightTotal))
        // Index 6 is the last date, after the two blanks, and its 120 minutes read as 2 hours.
        // Excerpt index 2 is the first date, whose count of 0 gives the empty-day text.
        vm.onHeatCellClick(s.readingWeeks[0].days[6], isExcerpt = false)
        vm.onHeatCellClick(s.excerptWeeks[0].days[2], isExcerpt = true)
        assertEquals("2026-12-13 · 2 小时" to "2026-12-09 · 无记录", vm.uiState.value.let { it.readingDayDetail to it.excerptDayDetail })
    }

    @Test
    fun dailyReportOpensAndCountsAsRead() {
        val email = reader()
        record(today.minusDays(1), 20, 5)
        record(today, 45, 10)
        excerpt("人是为活着本身而活着", "平淡里的力量")
        login(email)
        // Records on two days produce two daily reports, and the badge on the reports button
        // counts the unread ones.
        waitFor("two unread reports") { rule.onAllNodes(hasContentDescription("阅读报告") and hasText("2")).fetchSemanticsNodes().isNotEmpty() }
        openReports()
        val title = "${today.monthValue}月${today.dayOfMonth}日 阅读日报"
        waitForText("${today.minusDays(1).monthValue}月${today.minusDays(1).dayOfMonth}日 阅读日报")
        click(title)
        waitForText("今日概览")
        // One session of 45 minutes over 10 pages, taken from today's record only.
        waitForText("• 阅读 45 分钟（1 次），读了 10 页")
        waitForText("《${book.title}》")
        waitForText("人是为活着本身而活着")
        rule.onNode(hasContentDescription("关闭")).performClick()
        rule.onNode(hasContentDescription("返回")).performClick()
        // Opening one report lowers the unread count from 2 to 1.
        waitFor("one unread report") { rule.onAllNodes(hasContentDescription("阅读报告") and hasText("1")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun dailyReportsPage() {
        val email = reader()
        // The range 0..21 is inclusive, so there are 22 days of records and 22 daily reports. The
        // oldest report appears only after the list loads more.
        for (back in 0L..21L) record(today.minusDays(back), 10, 1)
        login(email)
        openReports()
        val last = today.minusDays(21).let { "${it.monthValue}月${it.dayOfMonth}日 阅读日报" }
        waitForText("${today.monthValue}月${today.dayOfMonth}日 阅读日报")
        // Scrolling near the end asks for the next page. Index 21 exists only once that page has
        // arrived, hence the runCatching inside the poll.
        rule.onNode(hasScrollToIndexAction()).performScrollToIndex(19)
        waitFor("the second page") {
            runCatching { rule.onNode(hasScrollToIndexAction()).performScrollToIndex(21) }
            rule.onAllNodesWithText(last).fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun weeklyAndMonthlyReports() {
        val email = reader()
        record(today, 45, 10)
        excerpt("人是为活着本身而活着", "平淡里的力量")
        login(email)
        openReports()
        click("周报")
        val monday = today.with(DayOfWeek.MONDAY)
        // The title uses the ISO week-based year and week number of this week's Monday, which can
        // differ from the calendar year around New Year.
        click("${monday.get(IsoFields.WEEK_BASED_YEAR)}年第${monday.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR)}周 阅读周报")
        waitForText("FENROZA WEEKLY")
        waitForText("01 · 概览")
        waitForText("这一周的阅读")
        waitForText("阅读时长")
        // The previous week has no reading, so the change equals the full 45 minutes.
        waitForText("比上期多 45 分钟", substring = true)
        waitForText("与上期持平", substring = true) // no conversations in either week
        assertTrue(rule.onAllNodesWithText("持平 ", substring = true).fetchSemanticsNodes().isEmpty()) // no unit after it
        waitForText("主读")
        waitForText("摘录")
        waitForText("想法：平淡里的力量")
        waitForText("阅读建议")
        rule.onNode(hasContentDescription("关闭")).performClick()
        click("月报")
        waitForText("${today.year}年${today.monthValue}月 阅读月报")
        // One record, one active day and one excerpt, with no book marked done.
        waitForText("本月阅读 45 分钟 · 活跃 1 天 · 摘录 1 条 · 读完 0 本")
    }
}

/** The report lists when tabs change faster than the server answers. */
@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class ReportTabsTest {
    @Test
    fun onlyTheShownTabFillsItsList() {
        // take returns the pending call of the given name and answer completes it, so the test
        // decides the order in which answers arrive.
        val server = PendingApi()
        val vm = ReportViewModel(ReportRepository(server.api))
        fun insights(vararg ids: Long) = page(ids.map { InsightReportItem(id = it) })
        // The first list request is answered empty, so only the tab requests remain pending.
        server.take("reports").answer(page(emptyList<Any>(), of = 0))
        vm.onTabChange(ReportTab.WEEK)
        val week = server.take("insightReports")
        // Switching to MONTH before the week answer has arrived issues a second insightReports
        // request.
        vm.onTabChange(ReportTab.MONTH)
        server.take("insightReports").answer(insights(2))
        // The stale week answer arrives last and must not replace the month's list.
        week.answer(insights(1))
        assertEquals(listOf(2L), vm.uiState.value.insights.map { it.id })
    }
}
