/*
 * Drives the book screens end to end. Each UI test seeds a fresh user's shelf, reading records and
 * excerpts over HTTP, signs in through the login screen, taps through Compose nodes and checks
 * both the screen text and the server's in-memory store. BooksAppTest holds the shared steps.
 * signInWith must run first, because it sets the token and user id that the seeding and lookup
 * helpers read. ShelfPagingTest drives ShelfViewModel directly and answers each request by hand to
 * control their order, while BookRulesTest checks sorting, status and streak rules with no UI.
 */
package com.fenroza

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.fenroza.core.data.ShelfRepository
import com.fenroza.core.model.Book
import com.fenroza.core.model.ReadStatus
import com.fenroza.core.model.ShelfItem
import com.fenroza.core.model.TrendDay
import com.fenroza.core.model.computeReadStreak
import com.fenroza.core.model.sortedByRecentRead
import com.fenroza.feature.shelf.ShelfFilter
import com.fenroza.feature.shelf.ShelfViewModel
import com.fenroza.stub.coverPng
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A user seeded through the stand-in's API, then signed in through the login screen. */
abstract class BooksAppTest : AppTest() {
    /**
     * Access token of the signed-in user, set before seed runs so that seeding requests are made
     * as that user.
     */
    lateinit var token: String
    private var userId = 0L

    fun signInWith(seed: () -> Unit = {}) {
        val email = newEmail()
        registerUser(email, "secret123")
        token = accessToken(email, "secret123")
        // The store is read under its own lock because the server answers requests on other
        // threads; the id lets shelfOf match only this user's entries.
        userId = synchronized(server.store) { server.store.users.first { it.email == email }.id }
        // Seeding happens after registration but before the UI login, so the first screens already
        // load the seeded data.
        seed()
        passwordLogin(email, "secret123")
        waitForText("首页")
    }

    /**
     * Throws if no stored book has this title; if several match, the first one wins.
     */
    fun bookId(title: String) = synchronized(server.store) { server.store.books.first { it.title == title }.id }
    /**
     * Takes the first "id" number in a JSON reply, so the top-level id must come before any nested
     * one.
     */
    fun idOf(json: String) = Regex("\"id\"\\s*:\\s*(\\d+)").find(json)!!.groupValues[1].toLong()
    /**
     * Returns the new shelf entry's id, which record needs as its user_book_id.
     */
    fun shelve(title: String, status: String = "want") =
        idOf(post("shelf/", """{"book_id":${bookId(title)},"read_status":"$status"}""", token))
    fun manualBook(name: String, desc: String = "") = idOf(post("books/manual", """{"book_name":"$name","desc":"$desc"}""", token))

    /** A record that starts at 00:01 [daysAgo] days back. */
    fun record(shelfId: Long, daysAgo: Long, minutes: Long) {
        // For example, daysAgo 2 and minutes 20 give 00:01 to 00:21 two days back, so short
        // records stay on their date. LocalDateTime prints no seconds when they are zero, so ":00"
        // completes each time sent.
        val start = LocalDate.now().minusDays(daysAgo).atTime(0, 1)
        post("records/", """{"user_book_id":$shelfId,"start_time":"$start:00","end_time":"${start.plusMinutes(minutes)}:00","read_pages":0}""", token)
    }

    fun shelfOf(title: String) = synchronized(server.store) {
        // Null once the entry has been removed, which the removal tests assert.
        server.store.shelf.firstOrNull { it.userId == userId && it.bookId == bookId(title) }
    }

    fun input(description: String, text: String) {
        // Matches by content description rather than text, since a field's text changes as it is
        // typed into.
        rule.onNode(hasSetTextAction() and hasContentDescription(description)).performTextReplacement(text)
        rule.waitForIdle()
    }

    fun clickIcon(description: String) {
        rule.onNodeWithContentDescription(description).performClick()
        rule.waitForIdle()
    }

    fun back() {
        // Goes through the back-press dispatcher on the UI thread, so the screens' own back
        // handlers run.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
    }

    /**
     * Polls until no node shows the text, since screens update only after network replies.
     */
    fun gone(text: String) = waitFor("\"$text\" gone") { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }
}

class HomeTest : BooksAppTest() {
    @Test
    fun homeShowsStatsRowsHeroStreakAndBadgeAndJumpsToTheShelf() {
        // One reading book with 20 minutes on each of the last three days, one excerpt, two wanted
        // books and one done book.
        signInWith {
            val lunyu = shelve("论语", "reading")
            for (d in 0L..2L) record(lunyu, d, 20)
            post("excerpts/", """{"book_id":${bookId("论语")},"content":"学而时习之"}""", token)
            shelve("道德经"); shelve("庄子"); shelve("史记", "done")
        }
        // Three consecutive days give a streak of 3, and 3 × 20 minutes make the one hour in the
        // summary line.
        waitForText("连续阅读 3 天")
        waitForText("1 小时 · 摘抄 1 条 · 连续 3 天")
        // The want count is 2 (道德经 and 庄子); the label, the count and the click action must sit on
        // one merged node.
        waitFor("the stats row") { rule.onAllNodes(hasText("想读") and hasText("2") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        waitFor("the report badge") { rule.onAllNodes(hasContentDescription("阅读报告") and hasText("3")).fetchSemanticsNodes().isNotEmpty() }
        for (t in listOf("论语", "道德经", "庄子")) waitForText(t)
        // The done count lies below the fold of the first scrollable list, so it is scrolled into
        // view before the click.
        val list = rule.onAllNodes(hasScrollToNodeAction())[0]
        list.performScrollToNode(hasText("史记"))
        list.performScrollToNode(hasText("已读") and hasText("1"))
        // The done count opens the shelf already filtered to done books, so 史记 shows and the
        // wanted 道德经 does not.
        rule.onNode(hasText("已读") and hasText("1") and hasClickAction()).performClick()
        waitForText("我的书架")
        waitForText("史记")
        gone("道德经")
    }

    @Test
    fun homeShortcutsOpenTheirScreens() {
        signInWith()
        // Each icon opens a screen marked by its text, and back must return home, recognised by
        // the 记一笔 action.
        for ((icon, marker) in listOf("搜索" to "添加书籍", "对话记录" to "对话记录", "阅读报告" to "日报")) {
            clickIcon(icon); waitForText(marker); back(); waitForText("记一笔")
        }
        for ((action, marker) in listOf("写摘抄" to "新增摘抄", "记一笔" to "记录阅读", "你好，读者" to "我的")) {
            click(action); waitForText(marker); back(); waitForText("记一笔")
        }
    }
}

class ShelfTest : BooksAppTest() {
    @Test
    fun shelfSortsPagesFiltersSearchesAndOpensABook() {
        // 31 entries: 12 catalogue books in three statuses plus 19 hand-entered ones, enough to
        // need more than one page.
        signInWith {
            shelve("国富论")
            record(shelve("论语", "reading"), 0, 15)
            shelve("史记", "done")
            for (t in listOf("道德经", "庄子", "孙子兵法", "红楼梦", "西游记", "呐喊", "瓦尔登湖", "沉思录", "物种起源")) shelve(t)
            for (i in 1..19) post("shelf/", """{"book_id":${manualBook("手录之书$i")}}""", token)
        }
        click("书架")
        waitForText("手录之书19")
        gone("论语")
        click("最新加入")
        waitForText("论语")
        // Scrolling to index 29 of the 31 entries forces later pages to load until 国富论, shelved
        // first, shows.
        rule.onNode(hasScrollToIndexAction()).performScrollToIndex(29)
        waitForText("国富论")
        click("已读")
        waitForText("史记")
        gone("论语")
        click("全部")
        input("搜索书架", "论语")
        click("搜索")
        gone("手录之书19")
        click("孔子及其弟子") // the card; the search box holds 论语 too
        waitForText("书籍详情")
        waitForText("孔子与弟子的言行录", substring = true)
    }

    @Test
    fun longPressMarksAStatusOrRemovesTheBook() {
        signInWith { shelve("论语"); shelve("道德经") }
        click("书架")
        waitForText("论语")
        // A long press opens the entry's action menu; one choice marks the book done, another
        // removes it.
        rule.onNodeWithText("论语").performTouchInput { longClick() }
        click("标记为已读")
        waitForText("已更新状态")
        // The store changes after the toast shows, so it is polled rather than read once.
        waitFor("论语 done") { shelfOf("论语")?.status == "done" }
        waitForText("道德经")
        rule.onNodeWithText("道德经").performTouchInput { longClick() }
        click("移出书架")
        waitForText("已移出书架")
        gone("道德经")
        assertEquals(null, shelfOf("道德经"))
    }
}

class SearchTest : BooksAppTest() {
    @Test
    fun searchByKeywordAndIsbnAddsToTheShelf() {
        signInWith()
        clickIcon("搜索")
        // An empty query is refused with a prompt.
        click("搜索")
        waitForText("请输入搜索内容")
        input("书名、作者", "道德")
        click("搜索")
        waitForText("来源：local")
        click("加入书架")
        waitForText("已加入书架（想读）")
        waitForText("已加入")
        assertEquals("want", shelfOf("道德经")?.status)
        // In ISBN mode the hit opens a detail screen that offers the status choice, since the book
        // is not shelved yet.
        click("ISBN")
        input("输入 ISBN", "9787904101484")
        click("搜索")
        click("孙子兵法")
        waitForText("书籍详情")
        waitForText("选择一个状态即可加入书架")
    }

    @Test
    fun addABookByHandWithAPickedCover() {
        signInWith()
        clickIcon("搜索")
        click("手动录入")
        click("保存录入")
        waitForText("请填写书名")
        input("书名（必填）", "夜航手记")
        input("作者", "佚名")
        // The picker result points at a real PNG file, so the app reads and recompresses actual
        // image bytes.
        val png = File.createTempFile("cover", ".png").apply { writeBytes(coverPng(7)); deleteOnExit() }
        click("选择封面")
        val shadow = shadowOf(rule.activity)
        // The shadow records the picker intent instead of launching it; the result is fed back on
        // the UI thread as if a file were chosen.
        val started = shadow.nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
        rule.runOnUiThread { shadow.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png))) }
        waitForText("移除封面")
        click("保存录入")
        waitForText("书籍详情")
        waitForText("佚名")
        // The stored cover is a path under the server's base URL, fetched here over HTTP.
        val cover = synchronized(server.store) { server.store.books.first { it.title == "夜航手记" }.cover }!!
        val bytes = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI(server.baseUrl + cover)).build(),
            HttpResponse.BodyHandlers.ofByteArray()).body()
        assertEquals(0xFF.toByte(), bytes[0]) // the JPEG ImageCompressor made
    }
}

class BookDetailTest : BooksAppTest() {
    @Test
    fun detailAddsChangesSavesPageAndTagsExpandsAndRemoves() {
        // The description repeats its sentence 40 times, long enough for the detail screen to
        // offer 展开.
        signInWith { manualBook("长夜读本", "夜里读书，灯下听雨。".repeat(40)) }
        clickIcon("搜索")
        input("书名、作者", "长夜")
        click("搜索")
        click("长夜读本")
        waitForText("选择一个状态即可加入书架")
        click("想读")
        waitForText("已加入书架 · 「想读」")
        click("在读")
        waitForText("已更新为「在读」")
        type("0", "120")
        click("保存页码")
        waitForText("页码已保存")
        // Typed with a comma and a space, the tags are saved as two, which the join below shows as
        // 夜读,长篇.
        type("用逗号或空格分隔，如：哲学, 成长", "夜读, 长篇")
        click("保存标签")
        waitForText("标签已保存")
        val entry = shelfOf("长夜读本")!!
        assertEquals(listOf("reading", "120", "夜读,长篇"), listOf(entry.status, "${entry.currentPage}", entry.customTags.joinToString(",")))
        click("展开")
        waitForText("收起")
        click("移出书架")
        waitForText("已移出书架")
        // After removal the screen returns to the status choice for an unshelved book.
        waitForText("选择一个状态即可加入书架")
        assertEquals(null, shelfOf("长夜读本"))
    }

    @Test
    fun detailActionsOpenTheirScreensForThisBook() {
        signInWith {
            shelve("论语", "reading")
            post("excerpts/", """{"book_id":${bookId("论语")},"content":"学而时习之，不亦说乎"}""", token)
        }
        click("书架")
        click("论语")
        click("学而时习之，不亦说乎")
        waitForText("编辑摘抄")
        back()
        // Each action leaves the detail screen for a screen that still names the book; back lands
        // on the shelf, so 论语 is opened again each round.
        for ((action, marker) in listOf("记录阅读" to "保存记录", "写摘抄" to "新增摘抄", "AI 伴读" to "问问墨墨…")) {
            click("论语"); click(action); waitForText(marker); gone("书籍详情"); waitForText("论语", substring = true); back()
        }
        click("论语")
        click("继续阅读")
        gone("书籍详情")
        waitForText("论语", substring = true)
    }
}

class RecordTest : BooksAppTest() {
    @Test
    fun recordPicksABookWithAChipAndPagesAndSaves() {
        // 论语 was read yesterday, so the record screen starts with it picked over the unread 道德经.
        signInWith { record(shelve("论语", "reading"), 1, 10); shelve("道德经") }
        click("记一笔")
        waitForText("论语")
        // Clearing the prefilled 30 makes the save fail on the missing duration.
        rule.onNode(hasSetTextAction() and hasText("30")).performTextReplacement("")
        click("保存记录")
        waitForText("请填写阅读时长")
        // Tapping the picked book opens the picker sheet; choosing 道德经 closes it.
        click("论语")
        waitForText("选择书籍")
        click("道德经")
        gone("选择书籍")
        click("45 分钟")
        type("如 128", "12")
        click("保存记录")
        waitForText("你好，读者")
        val rec = synchronized(server.store) { server.store.records.last() }
        assertEquals(listOf(shelfOf("道德经")!!.id, 45L, 12L), listOf(rec.shelfId, rec.duration.toLong(), rec.pages.toLong()))
        val end = LocalDateTime.parse(rec.end)
        // The end is about now and the start lies 45 minutes earlier, so the duration fixes the
        // start.
        assertEquals(45L, Duration.between(LocalDateTime.parse(rec.start), end).toMinutes())
        assertTrue(Duration.between(end, LocalDateTime.now()).abs().toMinutes() < 2)
        // Saving a record with pages turns the wanted book to reading and sets its current page to
        // 12.
        assertEquals(listOf("reading", "12"), shelfOf("道德经")!!.let { listOf(it.status, "${it.currentPage}") })
    }

    @Test
    fun recordWithAnEmptyShelfAsksForABook() {
        signInWith()
        click("记一笔")
        click("保存记录")
        waitForText("请先选择书籍")
        click("未选择书籍")
        waitForText("书架为空，先把书加入书架吧")
    }
}

/** The shelf's paging when a filter changes while the next page is still loading. */
@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class ShelfPagingTest {
    @Test
    fun aNewFilterDropsThePageStillLoadingForTheOldOne() {
        // Each request the view model makes is held until the test answers it, so replies can
        // arrive in any order.
        val server = PendingApi()
        val vm = ShelfViewModel(ShelfRepository(server.api))
        fun items(vararg ids: Long, page: Int = 1) = page(ids.map { ShelfItem(id = it) }, page)
        server.take("shelf").answer(items(1, 2))
        vm.loadMore()
        // The page-2 request started by loadMore is kept unanswered.
        val stale = server.take("shelf")
        vm.onFilterChange(ShelfFilter.READING)
        server.take("shelf").answer(items(5))
        // The old filter's page 2 arrives after the READING list; it must not be appended, so the
        // list stays [5] on page 1 with no load running.
        stale.answer(items(3, 4, page = 2))
        assertEquals(listOf(5L), vm.uiState.value.items.map { it.id })
        assertEquals(1, vm.uiState.value.page)
        assertEquals(false, vm.uiState.value.isLoadingMore)
    }
}

/** The rules the book screens rest on. */
class BookRulesTest {
    private fun item(id: Long, status: String, lastRead: String?) =
        ShelfItem(id = id, bookId = id, readStatus = status, lastReadTime = lastRead, book = Book(id = id))

    @Test
    fun shelfStatusKeysMatchTheReadStatusesAndUnknownsFallBack() {
        for (s in ReadStatus.entries) assertEquals(s.label, ShelfFilter.fromKey(s.apiValue).label)
        // An empty key falls back to the all filter.
        assertEquals(ShelfFilter.ALL, ShelfFilter.fromKey(""))
        // A null or unknown status such as "paused" is read as want.
        assertEquals(ReadStatus.WANT, ReadStatus.fromApi(null))
        assertEquals(ReadStatus.WANT, ReadStatus.fromApi("paused"))
    }

    @Test
    fun recentReadSortPutsReadBooksFirstNewestFirstThenReadingOnTies() {
        val sorted = listOf(
            item(1, "want", null), item(2, "want", "2024-05-01T10:00:00"),
            item(3, "reading", "2024-05-01T10:00:00"), item(4, "done", "2024-06-01T08:00:00"),
        ).sortedByRecentRead()
        // 4, read on June 1, comes first; 3 and 2 tie on May 1 and reading 3 wins; 1 was never
        // read and goes last.
        assertEquals(listOf(4L, 3L, 2L, 1L), sorted.map { it.id })
    }

    @Test
    fun streakCountsBackFromTodayOrYesterday() {
        // The expected counts fit a list ordered oldest day first with today last: days(0, 5, 1,
        // 2) counts 2, 1, 5 back from today and stops at 0, giving 3.
        fun days(vararg m: Int) = m.map { TrendDay(duration = it) }
        assertEquals(3, computeReadStreak(days(0, 5, 1, 2)))
        // Today is 0 here, so counting starts at yesterday: 1 and 5 give 2. When both today and
        // yesterday are 0 the streak is 0.
        assertEquals(2, computeReadStreak(days(4, 0, 5, 1, 0)))
        assertEquals(0, computeReadStreak(days(5, 0, 0)))
        assertEquals(0, computeReadStreak(emptyList()))
    }
}
