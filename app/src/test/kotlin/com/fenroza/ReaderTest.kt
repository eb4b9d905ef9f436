/*
 * Drives the reader from end to end. Each UI test signs in, shelves a book through the HTTP API,
 * opens its detail and then the reader. It inspects the EpubNavigatorFragment inside
 * ReaderHostFragment, whose view is cast to a ScrollView holding a TextView with the page text.
 * Saved progress is read from server.store.progress, keyed by user and book id, so the checks see
 * what the reader actually posted. The later tests skip the UI: ebooks() builds an EbookRepository
 * on its own Retrofit client carrying a bearer token, and ReaderViewModel is driven directly, with
 * settle() idling the main looper so its coroutines resume.
 */
package com.fenroza

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Looper
import android.util.TypedValue
import android.widget.ScrollView
import android.widget.TextView
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import com.fenroza.core.data.EbookRepository
import com.fenroza.core.network.ApiService
import com.fenroza.core.network.NetworkModule
import com.fenroza.feature.reader.ReaderHostFragment
import com.fenroza.feature.reader.ReaderViewModel
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.readium.r2.navigator.epub.EpubNavigatorFragment
import org.robolectric.Shadows.shadowOf
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/** Reading an ebook: from a book's detail through the reader, against the stand-ins. */
class ReaderTest : AppTest() {
    /**
     * first throws NoSuchElementException if no book in the store has this exact title.
     */
    private fun bookId(title: String) = server.store.books.first { it.title == title }.id
    private fun userId(email: String) = server.store.users.first { it.email == email }.id
    /**
     * The map key is a (userId, bookId) pair; null means nothing has been saved yet for that user
     * and book.
     */
    private fun savedProgress(email: String, title: String) = server.store.progress[userId(email) to bookId(title)]

    /** Signs in, puts [title] on the shelf through the stand-in's API, and opens its detail from the shelf tab. */
    private fun openDetail(title: String, before: (token: String) -> Unit = {}): String {
        val email = signIn()
        val token = accessToken(email, "secret123")
        // The book is shelved through the API before the UI opens the shelf tab, so it is listed
        // there. before then runs with the same token, for any server state that must exist before
        // the detail screen loads.
        post("shelf/", """{"book_id":${bookId(title)}}""", token)
        before(token)
        click("书架")
        click(title)
        waitForText("阅读状态")
        return email
    }

    /**
     * Returns the newest attached host, or null when none is attached, which the tests use to
     * confirm that the reader has closed.
     */
    private fun hostFragment() =
        rule.activity.supportFragmentManager.fragments.filterIsInstance<ReaderHostFragment>().lastOrNull()

    /**
     * Finds the navigator by its tag in the host's child fragment manager and takes the first
     * child of its ScrollView. Any missing link in this chain gives null, so waitForPage just
     * keeps polling.
     */
    private fun navigatorText(): TextView? =
        ((hostFragment()?.childFragmentManager?.findFragmentByTag("EpubNavigatorFragment") as? EpubNavigatorFragment)
            ?.view as? ScrollView)?.getChildAt(0) as? TextView

    private fun waitForPage(text: String) =
        waitFor("page with \"$text\"") { navigatorText()?.text?.contains(text) == true }

    /** The reader's top-bar tool buttons (contents, settings): clickable, unlabelled, at the top right. */
    private fun toolButton(index: Int) {
        // Tools are found by position: clickable nodes whose top lies within 100 dp of the root
        // and that have no content description, which rules out the labelled back button. Sorting
        // them left to right makes index 0 the contents button and index 1 the settings button.
        val all = rule.onAllNodes(hasClickAction()).fetchSemanticsNodes()
        val tools = all.indices.filter {
            all[it].boundsInRoot.top < 100 * rule.density.density && SemanticsProperties.ContentDescription !in all[it].config
        }.sortedBy { all[it].boundsInRoot.left }
        // Indexes into a second fetch of the same query, relying on both fetches listing the nodes
        // in the same order.
        rule.onAllNodes(hasClickAction())[tools[index]].performClick()
        rule.waitForIdle()
    }

    @Test
    fun opensFromDetailDownloadsAndSavesProgressAsItMoves() {
        val email = openDetail("论语")
        click("继续阅读")
        waitForPage("学而时习之")
        val ebookId = server.store.ebooks.first { it.bookId == bookId("论语") }.id
        // The downloaded file is stored under filesDir/ebooks and named by the ebook's id, not the
        // book's id.
        assertTrue(File(rule.activity.filesDir, "ebooks/ebook_$ebookId.epub").length() > 0)
        waitFor("first position saved") { savedProgress(email, "论语") != null }
        Thread.sleep(5_100) // one save per 5 s
        // A pull up past the end of the chapter, above the middle tap area, turns to the next one.
        rule.onRoot().performTouchInput { swipe(Offset(centerX, 190.dp.toPx()), Offset(centerX, 60.dp.toPx()), 300) }
        waitForPage("温故而知新")
        waitForText("为政第二（节选）")
        // This is polled because the save for the new chapter is sent asynchronously after the
        // page turns.
        waitFor("the new chapter saved") { savedProgress(email, "论语")?.chapterTitle == "为政第二（节选）" }
        val saved = savedProgress(email, "论语")!!
        // The cfi holds the serialised locator, so the new chapter's href appears inside it.
        assertTrue(saved.cfi!!.contains("chapter2.xhtml"))
        assertTrue(saved.percentage > 0.0)
        rule.onNodeWithContentDescription("返回").performClick()
        waitForText("阅读状态")
        // After going back, no reader host is left in the activity's fragment manager.
        assertEquals(null, hostFragment())
    }

    @Test
    fun reopensWhereTheSavedProgressLeftOff() {
        // A locator in JSON, escaped so that it can sit as a string value inside the progress body
        // posted below. A progression of 0.0 means the start of chapter 2.
        val locator = """{\"href\":\"OEBPS/chapter2.xhtml\",\"type\":\"application/xhtml+xml\",\"locations\":{\"progression\":0.0}}"""
        // The progress is posted in openDetail's hook, before the detail screen loads, so the
        // continue button already carries the saved chapter title.
        openDetail("道德经") { token ->
            post("ebooks/progress/${bookId("道德经")}", """{"cfi":"$locator","percentage":40.0,"chapter_title":"第八章"}""", token)
        }
        click("继续阅读 · 第八章")
        waitForPage("上善若水")
    }

    @Test
    fun recreatedActivityRestoresTheNavigator() {
        openDetail("庄子")
        click("继续阅读")
        waitForPage("北冥有鱼")
        // recreate() tears the activity down and rebuilds it and its fragments from saved state.
        rule.activityRule.scenario.recreate()
        waitForPage("北冥有鱼")
        // The host restored with the activity has no container any more; only the new one stays.
        assertEquals(1, rule.activity.supportFragmentManager.fragments.count { it is ReaderHostFragment })
    }

    @Test
    fun middleTapTogglesTheBarsAndTheContentsShowTheChapter() {
        openDetail("庄子")
        click("继续阅读")
        waitForText("庄子")
        // The bars are detected through any node whose text contains %, which is present only
        // while the bars are shown.
        waitFor("bars") { rule.onAllNodesWithText("%", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // A tap at the screen centre hides the bars, and the second tap brings them back.
        rule.onRoot().performTouchInput { click(center) }
        waitFor("bars hidden") { rule.onAllNodesWithText("%", substring = true).fetchSemanticsNodes().isEmpty() }
        rule.onRoot().performTouchInput { click(center) }
        waitFor("bars back") { rule.onAllNodesWithText("%", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // The first line of the page text is taken as the chapter's name, which the contents sheet
        // must show as current.
        val chapter = navigatorText()!!.text.lines().first()
        toolButton(0)
        waitForText("目录")
        waitForText("当前：$chapter")
    }

    @Test
    fun themeFontSizeAndLineSpacingAllReachThePage() {
        openDetail("论语")
        click("继续阅读")
        waitForPage("学而时习之")
        toolButton(1)
        click("夜间")
        click("A+")
        click("切换")
        // Waits until the settings panel shows the spacing value 2.0 before the page itself is
        // checked.
        waitForText("2.0")
        val text = navigatorText()!!
        // After one A+ step the page is expected at 20 sp, converted to pixels with the TextView's
        // own display metrics.
        val sp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20f, text.resources.displayMetrics)
        // runCatching swallows a timeout, so the assertions below report which of the values
        // differs.
        runCatching { waitFor("all three applied") { text.textSize == sp && text.lineSpacingMultiplier == 2.0f } }
        assertEquals(sp, text.textSize, 0.01f)
        assertEquals(2.0f, text.lineSpacingMultiplier, 0.001f)
        // The night theme paints the ScrollView's background opaque black, which is ARGB
        // 0xFF000000.
        assertEquals(0xFF000000.toInt(), ((text.parent as ScrollView).background as ColorDrawable).color)
    }

    @Test
    fun bookWithoutEbookShowsItsMessage() {
        openDetail("孙子兵法")
        waitForText("这本书还没有上传电子书")
        // With no ebook on the server, the start button must not open a reader host.
        click("开始阅读")
        waitForText("阅读状态")
        assertEquals(null, hostFragment())
    }

    @Test
    fun missingFileOpensNoNavigator() {
        waitForText("密码登录")
        // The host is built directly with a path that does not exist. It must still be added, but
        // it must create no navigator child.
        val f = ReaderHostFragment().apply {
            arguments = Bundle().apply { putString(ReaderHostFragment.ARG_FILE_PATH, "/nonexistent/book.epub") }
        }
        // commitNow runs the transaction synchronously on the UI thread, so isAdded and the child
        // list can be checked right after it.
        rule.runOnUiThread { rule.activity.supportFragmentManager.beginTransaction().add(android.R.id.content, f).commitNow() }
        assertTrue(f.isAdded)
        assertEquals(emptyList<Any>(), f.childFragmentManager.fragments)
    }

    /** The ebook repository against [apiBase] (the stand-in's by default), with a signed-in user's token. */
    private fun ebooks(token: String, apiBase: String = server.apiBase): EbookRepository {
        // This interceptor adds the bearer header to every request of this client.
        val client = OkHttpClient.Builder()
            .addInterceptor { it.proceed(it.request().newBuilder().header("Authorization", "Bearer $token").build()) }.build()
        // Retrofit requires a base URL that ends in a slash, hence the appended one.
        // NetworkModule's JSON settings make responses parse the same way they do in the app.
        val api = Retrofit.Builder().baseUrl("$apiBase/").client(client)
            .addConverterFactory(NetworkModule.provideJson().asConverterFactory("application/json".toMediaType()))
            .build().create(ApiService::class.java)
        return EbookRepository(api, ApplicationProvider.getApplicationContext())
    }

    private fun viewModel(token: String) = ReaderViewModel(ebooks(token))

    /**
     * Each call registers a fresh user, so shelf and progress state from other tests cannot leak
     * in.
     */
    private fun newToken() = newEmail().let { registerUser(it, "secret123"); accessToken(it, "secret123") }

    private fun ebookId(title: String) = server.store.ebooks.first { it.bookId == bookId(title) }.id

    @Test
    fun aDownloadCutOffMidwayLeavesNoFileAndTheNextOneIsWhole() {
        val token = newToken()
        val id = ebookId("论语")
        // A server that promises the whole book and drops the connection after ten bytes.
        val cut = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // Announces a 100,000-byte body but writes only 10 bytes before closing, so the client
            // sees the stream end early.
            createContext("/") { it.sendResponseHeaders(200, 100_000); it.responseBody.write(ByteArray(10)); it.close() }
            start()
        }
        val file = File(ApplicationProvider.getApplicationContext<Context>().filesDir, "ebooks/ebook_$id.epub")
        try {
            // The repository is pointed at the cut-off server through its /api base, and the
            // download must return a failed Result.
            assertTrue(runBlocking { ebooks(token, "http://127.0.0.1:${cut.address.port}/api").download(id) }.isFailure)
        } finally {
            // The server is stopped even when the assertion fails, which frees the port.
            cut.stop(0)
        }
        // No partial file may be left at the final path.
        assertFalse(file.exists())
        val whole = runBlocking { ebooks(token).download(id) }.getOrThrow()
        // The retry against the test server yields exactly the stored ebook's byte count.
        assertEquals(server.store.ebooks.first { it.id == id }.bytes.size.toLong(), whole.length())
    }

    @Test
    fun aHostRestoredWithTheActivityPutsItsNavigatorBackInItsView() {
        waitForText("密码登录")
        val file = runBlocking { ebooks(newToken()).download(ebookId("庄子")) }.getOrThrow()
        val f = ReaderHostFragment().apply {
            arguments = Bundle().apply { putString(ReaderHostFragment.ARG_FILE_PATH, file.absolutePath) }
        }
        rule.runOnUiThread { rule.activity.supportFragmentManager.beginTransaction().add(android.R.id.content, f).commitNow() }
        waitForPage("北冥有鱼")
        rule.activityRule.scenario.recreate()
        waitForPage("北冥有鱼")
        val host = hostFragment()!!
        // After recreation, the navigator's view must be attached directly under the host's view.
        assertSame(host.view, host.childFragmentManager.findFragmentByTag("EpubNavigatorFragment")!!.view!!.parent)
    }

    /** Waits with the main looper run, where the view model's coroutines resume. */
    private fun settle(what: String, condition: () -> Boolean) =
        waitFor(what) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    @Test
    fun noEbookMessageAndProgressSavedAtMostEveryFiveSeconds() {
        val email = newEmail()
        registerUser(email, "secret123")
        val token = accessToken(email, "secret123")
        val none = viewModel(token)
        none.load(bookId("孙子兵法"), "孙子兵法")
        // For a book without an ebook, the server's message surfaces as loadError.
        settle("no-ebook message") { none.uiState.value.loadError == "这本书还没有上传电子书" }

        val vm = viewModel(token)
        vm.load(bookId("论语"), "论语")
        settle("file") { vm.uiState.value.epubFile != null }
        // The first position is saved at once. The fraction passed in is stored as a percentage,
        // so 0.25 becomes 25.0.
        vm.onProgress(0.25, "学而第一（节选）", """{"href":"a"}""")
        settle("first save") { savedProgress(email, "论语") != null }
        // This call falls inside five seconds of the first save and is held back. The UI shows 0.5
        // at once, but the stored value is still 25.0 even after the sleep, so a held-back
        // position is not sent on a timer.
        vm.onProgress(0.5, "为政第二（节选）", """{"href":"b"}""")
        assertEquals(0.5, vm.uiState.value.progressPercent, 0.0)
        Thread.sleep(5_100)
        assertEquals(25.0, savedProgress(email, "论语")!!.percentage, 0.0)
        // Once the window has passed, the next call saves immediately with its own cfi and chapter
        // title.
        vm.onProgress(0.75, "里仁第四（节选）", """{"href":"c"}""")
        settle("second save") { savedProgress(email, "论语")?.percentage == 75.0 }
        val saved = savedProgress(email, "论语")!!
        assertEquals("""{"href":"c"}""", saved.cfi)
        assertEquals("里仁第四（节选）", saved.chapterTitle)
        // A position held back by the limit is saved when the reader closes.
        vm.onProgress(0.8, "公冶长第五（节选）", """{"href":"d"}""")
        // Clearing a ViewModelStore calls onCleared on the view model, and that is what sends the
        // held-back position.
        ViewModelStore().apply { put("reader", vm) }.clear()
        settle("saved on close") { savedProgress(email, "论语")?.percentage == 80.0 }
        assertEquals("公冶长第五（节选）", savedProgress(email, "论语")!!.chapterTitle)
    }
}
