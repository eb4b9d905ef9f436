/*
 * Tests the excerpt screens: the list and by-book modes, the detail sheet with chat, edit, delete
 * and share, the editor's book, page and tag fields, and importing excerpts from a JSON file. The
 * UI tests share ExcerptAppTest, whose signInWith sets the token that the seeding helpers use, so
 * it must run before them; results are checked in the Compose tree and in the server store.
 * ExcerptPagingTest drives ExcerptViewModel directly with each request held until the test answers
 * it, covering paging after failures, overlapping loads and view switches. The tag rules are
 * checked as plain functions.
 */
package com.fenroza

import android.app.Activity
import android.app.Application
import android.content.ContentUris
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.fenroza.core.data.ExcerptKind
import com.fenroza.core.data.ExcerptRepository
import com.fenroza.core.data.ShelfRepository
import com.fenroza.core.model.Excerpt
import com.fenroza.core.model.ExcerptGroup
import com.fenroza.core.model.visibleExcerptTags
import com.fenroza.feature.excerpt.ExcerptEditUiState
import com.fenroza.feature.excerpt.ExcerptViewMode
import com.fenroza.feature.excerpt.ExcerptViewModel
import com.fenroza.feature.excerpt.splitTagText
import com.fenroza.stub.ExcerptRec
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Excerpts: the tab's list and by-book modes, the detail, sharing, the editor and the JSON import. */
abstract class ExcerptAppTest : AppTest() {
    lateinit var token: String

    /** Registers a user, lets [seed] add data through the stand-in, then signs in through the login screen. */
    fun signInWith(seed: () -> Unit = {}) {
        val email = newEmail()
        registerUser(email, "secret123")
        token = accessToken(email, "secret123")
        seed()
        passwordLogin(email, "secret123")
        waitForText("首页")
    }

    private fun id(json: String) = Regex("\"id\"\\s*:\\s*(\\d+)").find(json)!!.groupValues[1].toLong()

    fun shelfBook(title: String, status: String = "reading"): Long {
        // Creates a hand-entered book and shelves it, returning the book's id, not the shelf
        // entry's.
        val book = id(post("books/manual", """{"book_name":"$title","author":"某作者"}""", token))
        post("shelf/", """{"book_id":$book,"read_status":"$status"}""", token)
        return book
    }

    fun excerpt(book: Long, content: String, reflection: String = "", kind: String = "note") =
        id(post("excerpts/", """{"book_id":$book,"content":"$content","reflection":"$reflection","kind":"$kind","tags":["人性"]}""", token))

    /**
     * Null until an excerpt with exactly this text is stored, so tests poll it after saving.
     */
    fun stored(content: String): ExcerptRec? = synchronized(server.store) { server.store.excerpts.firstOrNull { it.content == content } }

    fun tab(label: String) {
        waitForText(label)
        // Matches only nodes that expose a selected state, so the navigation tab is clicked and
        // not other text with the same label.
        rule.onNode(hasText(label) and SemanticsMatcher.keyIsDefined(SemanticsProperties.Selected)).performClick()
        rule.waitForIdle()
    }

    /** Clicks the clickable node with this text drawn last (the detail sheet sits over the list). */
    fun clickTop(text: String) {
        waitFor("\"$text\" clickable") { rule.onAllNodes(hasText(text) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        val nodes = rule.onAllNodes(hasText(text) and hasClickAction())
        nodes[nodes.fetchSemanticsNodes().size - 1].performClick()
        rule.waitForIdle()
    }

    fun gone(text: String) = waitFor("\"$text\" gone") { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    fun back() {
        rule.onNodeWithContentDescription("返回").performClick()
        rule.waitForIdle()
    }
}

class ExcerptListTest : ExcerptAppTest() {
    @Test
    fun listPreloadsReflectionsPagesFiltersAndSearches() {
        val thought = "这一段想法写得很长，".repeat(7)
        // 23 excerpts: the earliest, 20 plain ones, one highlight and one with a reflection; the
        // reflection repeats its phrase 7 times, enough to need 展开.
        signInWith {
            val book = shelfBook("江城")
            excerpt(book, "最早的一条")
            (1..20).forEach { excerpt(book, "普通摘抄 $it") }
            excerpt(book, "划线的一句", kind = "highlight")
            excerpt(book, "有想法的一句", thought)
        }
        tab("摘抄")
        waitForText("有想法的一句")
        waitForText(thought)
        click("展开")
        waitForText("收起")

        val list = rule.onNode(hasScrollToIndexAction())
        list.performScrollToIndex(19)
        // The earliest excerpt exists only once page 2 is appended, so the scroll to it is retried
        // until it succeeds.
        waitFor("page 2 appended") { runCatching { list.performScrollToNode(hasText("最早的一条")) }.isSuccess }

        clickTop("划线")
        waitForText("划线的一句")
        gone("有想法的一句")
        clickTop("全部")
        // The list keeps the first card it showed (the highlight) at the top; the newer one is above it.
        waitFor("the full list again") { runCatching { list.performScrollToNode(hasText("有想法的一句")) }.isSuccess }

        field("搜索摘抄内容…").performTextInput("最早")
        // The query is committed through the keyboard action on the field now holding it.
        rule.onNode(hasSetTextAction() and hasText("最早")).performImeAction()
        waitForText("最早的一条")
        gone("有想法的一句")
    }

    @Test
    fun byBookGroupsExpandAndLoadTheirItems() {
        signInWith {
            val a = shelfBook("江城")
            excerpt(a, "江城第一句")
            excerpt(a, "江城划线", kind = "highlight")
            excerpt(shelfBook("边城"), "边城第一句")
        }
        tab("摘抄")
        waitForText("边城第一句")
        click("按书")
        // In by-book mode each book is a group with counts such as one highlight, and its excerpts
        // stay hidden until the group is opened.
        waitForText("江城")
        waitForText("划线 1")
        assertTrue(rule.onAllNodesWithText("江城第一句").fetchSemanticsNodes().isEmpty())
        click("江城")
        waitForText("江城第一句")
        waitForText("江城划线")
        click("江城第一句")
        waitForText("关闭")
    }
}

/** The list's paging when loads overlap or fail, with each answer of the server given by the test. */
@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class ExcerptPagingTest {
    private val server = PendingApi()
    private val vm = ExcerptViewModel(ExcerptRepository(server.api), ShelfRepository(server.api))
    /**
     * A page of excerpts with the given ids; of is passed along with the page number and is 3 by
     * default.
     */
    private fun cards(vararg ids: Long, page: Int = 1, of: Int = 3) = page(ids.map { Excerpt(id = it) }, page, of)
    private fun groups(vararg ids: Long, page: Int = 1) = page(ids.map { ExcerptGroup(bookId = it) }, page)
    private fun nextList() = server.take("excerpts")
    private fun nextGroups() = server.take("excerptGroups")
    private fun ids() = vm.uiState.value.cards.map { it.item.id }

    @Test
    fun aFailedReloadKeepsPagingWhereItWas() {
        nextList().answer(cards(1, 2))
        vm.loadMore()
        nextList().answer(cards(3, 4, page = 2))
        vm.reload()
        // The failed reload keeps items 1 to 4, and the next loadMore asks for page 3 (args[4] is
        // the page argument), as though no reload had happened.
        nextList().answer(failed)
        assertEquals(listOf(1L, 2L, 3L, 4L), ids())
        vm.loadMore()
        assertEquals(3, nextList().args[4])

        // The by-book groups follow the same rule, with the page at args[1].
        vm.onViewModeChange(ExcerptViewMode.BY_BOOK)
        nextGroups().answer(groups(1, 2))
        vm.loadMore()
        nextGroups().answer(groups(3, page = 2))
        vm.reloadGroups()
        nextGroups().answer(failed)
        vm.loadMore()
        assertEquals(3, nextGroups().args[1])
    }

    @Test
    fun aNewKindDropsThePageStillLoadingForTheOldOne() {
        nextList().answer(cards(1, 2))
        vm.loadMore()
        // The page-2 request is still open when the kind changes.
        val stale = nextList()
        vm.onKindChange(ExcerptKind.NOTE)
        nextList().answer(cards(5, of = 1))
        // The old kind's page arrives after the NOTE list and is dropped: the list stays [5] with
        // no load running.
        stale.answer(cards(3, 4, page = 2))
        assertEquals(listOf(5L), ids())
        assertEquals(false, vm.uiState.value.isLoadingMore)
    }

    @Test
    fun switchingViewsRefetchesWithTheCurrentKindAndPaging() {
        nextList().answer(cards(1, 2))
        vm.onViewModeChange(ExcerptViewMode.BY_BOOK)
        nextGroups().answer(groups(1, 2))
        vm.loadMore()
        nextGroups().answer(groups(3, page = 2))
        // The kind chosen in by-book mode carries over: switching back refetches the list with
        // "note" as its kind argument.
        vm.onKindChange(ExcerptKind.NOTE)
        vm.onViewModeChange(ExcerptViewMode.LIST)
        val refetch = nextList()
        assertEquals("note", refetch.args[3])
        refetch.answer(cards(7))
        assertEquals(listOf(7L), ids())
        // The refetch counts as page 1, so the next load asks for page 2.
        vm.loadMore()
        assertEquals(2, nextList().args[4])
    }
}

class ExcerptDetailTest : ExcerptAppTest() {
    @Test
    fun detailOpensChatAndEditorAndDeletes() {
        signInWith { excerpt(shelfBook("江城"), "要删掉的一句", "当时的想法") }
        tab("摘抄")
        click("要删掉的一句")
        waitForText("分享")
        // clickTop reaches the sheet's buttons rather than matching text in the list behind it.
        clickTop("对话")
        waitForText("这段话该怎么理解？")
        back()
        click("要删掉的一句")
        waitForText("分享")
        clickTop("编辑")
        waitForText("编辑摘抄")
        waitForText("当时的想法")
        back()
        click("要删掉的一句")
        waitForText("分享")
        clickTop("删除")
        waitForText("已删除")
        gone("要删掉的一句")
        assertEquals(null, stored("要删掉的一句"))
    }

    @Test
    fun shareSavesTheCardToTheGalleryAndOffersTheShareSheet() {
        signInWith { excerpt(shelfBook("江城"), "值得分享的一句", "分享时的想法") }
        tab("摘抄")
        // Robolectric has no media provider: the gallery's first insert gets row 1, whose file is this stream.
        val gallery = ByteArrayOutputStream()
        shadowOf(rule.activity.contentResolver)
            .registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), gallery)
        click("值得分享的一句")
        click("分享")
        waitForText("分享图已保存到相册")
        // Exactly one row is inserted into the gallery, typed as PNG.
        val insert = shadowOf(rule.activity.contentResolver).insertStatements.single()
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.uri)
        assertEquals("image/png", insert.contentValues.getAsString(MediaStore.Images.Media.MIME_TYPE))
        // Bytes 1 to 3 of a PNG file spell PNG, so this checks what was written to the gallery
        // stream.
        assertEquals("PNG", String(gallery.toByteArray().copyOfRange(1, 4)))
        // After saving, a chooser wraps a send intent for the PNG, shared through the app's
        // FileProvider authority.
        val chooser = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND to "image/png", send.action to send.type)
        @Suppress("DEPRECATION") val image = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.fenroza.fileprovider", image.authority)
    }
}

class ExcerptEditorTest : ExcerptAppTest() {
    @Test
    fun createWithPickedBookPageAndTagsThenEdit() {
        signInWith {
            shelfBook("江城")
            shelfBook("边城", "want")
        }
        tab("摘抄")
        waitForText("还没有摘抄")
        rule.onNode(hasContentDescription("写摘抄")).performClick()
        waitForText("新增摘抄")
        waitForText("江城")
        // Tapping the picked book opens the picker, and 边城 replaces it.
        click("江城")
        click("边城")
        type("抄下打动你的句子…", "新写的一句")
        type("写下此刻的感受与联想…", "新写的想法")
        // The page field takes p.12-15 and stores 12-15.
        type("如 128", "p.12-15")
        // Full-width and ASCII commas both split tags, and the trailing comma commits the last
        // one; 金句 is then added from the suggestions.
        type("输入后按回车添加", "哲学，人生,")
        waitForText("#人生")
        click("#金句")
        click("保存摘抄")
        waitFor("the excerpt stored") { stored("新写的一句") != null }
        val e = stored("新写的一句")!!
        // Hand-entered books belong to a user, so the title is matched together with the excerpt's
        // owner.
        assertEquals(server.store.books.first { it.title == "边城" && it.ownerId == e.userId }.id, e.bookId)
        assertEquals(listOf("新写的想法", "12-15"), listOf(e.reflection, e.pageNum))
        assertEquals(listOf("哲学", "人生", "金句"), e.tags)

        clickTop("编辑")
        waitForText("编辑摘抄")
        waitForText("新写的想法")
        rule.onNode(hasText("新写的一句") and SemanticsMatcher.keyIsDefined(SemanticsProperties.EditableText))
            .performTextReplacement("改过的一句")
        click("保存修改")
        waitFor("the excerpt updated") { stored("改过的一句") != null }
        // Editing changes the same stored excerpt and does not add a new one.
        assertEquals(e.id, stored("改过的一句")!!.id)
    }

    @Test
    fun aBookFixedByTheCallerStaysFixed() {
        signInWith {
            shelfBook("江城")
            shelfBook("边城", "want")
        }
        tab("书架")
        click("边城")
        click("写摘抄")
        waitForText("新增摘抄")
        waitForText("边城")
        // Opened from a book's detail screen, the editor offers no control to change the book.
        assertTrue(rule.onAllNodes(hasContentDescription("更换书籍")).fetchSemanticsNodes().isEmpty())
        type("抄下打动你的句子…", "固定书里的一句")
        click("保存摘抄")
        waitFor("the saved excerpt") { stored("固定书里的一句") != null }
        assertEquals("边城", server.store.book(stored("固定书里的一句")!!.bookId)!!.title)
    }

    @Test
    fun saveNeedsABookAndContent() {
        signInWith()
        tab("摘抄")
        rule.onNode(hasContentDescription("写摘抄")).performClick()
        waitForText("新增摘抄")
        click("保存摘抄")
        waitForText("请先选择书籍")
        click("未选择书籍")
        waitForText("书架为空，先把书加入书架吧")
        back()
        // Once a book is shelved the editor picks it by itself, so the empty content is what gets
        // refused next.
        shelfBook("江城")
        rule.onNode(hasContentDescription("写摘抄")).performClick()
        waitForText("江城")
        click("保存摘抄")
        waitForText("摘抄内容不能为空")
    }

    @Test
    fun tagTextSplitsAndSuggestionsFill() {
        // Splits on spaces, full-width and ASCII commas, 、 and newlines, then drops blanks and
        // repeats: " a，a b、c\nd, " gives a, b, c, d.
        assertEquals(listOf("a", "b", "c", "d"), splitTagText(" a，a b、c\nd, "))
        val s = ExcerptEditUiState(tags = listOf("人性"), tagDraft = "哲学，人性", myTags = listOf("旅行", "人性", "远方", "故乡"))
        // The chosen tags followed by the draft's, without repeats: 人性, then 哲学.
        assertEquals(listOf("人性", "哲学"), s.submitTags)
        // Suggestions start with the user's own tags, leave out tags already chosen and come to 12
        // in all.
        assertEquals("旅行", s.tagCandidates.first())
        assertEquals(12, s.tagCandidates.size)
        assertTrue("人性" !in s.tagCandidates)
        // Of these four tags only 金句 stays visible.
        assertEquals(listOf("金句"), visibleExcerptTags(listOf("#__x", "weread:1", "extracted", "金句")))
    }
}

class ExcerptImportTest : ExcerptAppTest() {
    /** Taps the import card and answers the document picker with a file holding [json]. */
    fun pick(json: String) {
        click("导入书摘")
        // The shadow records the document-picker request; the chosen file is then fed back on the
        // UI thread.
        val request = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        // A new name each time, so repeated picks within one test never reuse a file.
        val file = File(rule.activity.cacheDir, "import${System.nanoTime()}.json").apply { writeText(json) }
        rule.runOnUiThread {
            shadowOf(rule.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        rule.waitForIdle()
    }

    @Test
    fun importsExcerptsFromAPickedJsonFile() {
        signInWith()
        tab("发现")
        pick("""[{"book_name":"江城","author":"何伟","extracts":[{"original_text":"导入的第一句","comment":"导入的想法"},
            {"original_text":"导入的第二句"}]},{"book_name":"边城","author":"沈从文","extracts":[{"original_text":"导入的第三句"}]}]""")
        waitForText("导入预览")
        // Two books with three excerpts in all; the first excerpt's comment becomes its
        // reflection.
        waitForText("共 2 本 / 3 条")
        waitForText("沈从文")
        click("开始导入")
        waitForText("已导入")
        waitForText("导入 3 条，跳过 0 条")
        assertEquals("导入的想法", stored("导入的第一句")!!.reflection)
        assertTrue(stored("导入的第三句") != null)
    }

    @Test
    fun emptyOrInvalidFilesAreRefusedAndNullsDropped() {
        signInWith()
        tab("发现")
        // An empty file and a JSON value that is not an array are each refused with their own
        // message.
        pick("")
        waitForText("文件为空或读取失败")
        pick("""{"book_name":"不是数组"}""")
        waitForText("未识别到有效书摘，请检查 JSON 格式")
        // The blank book name, the blank text and the non-object entry are dropped, and the null
        // author and comment become empty, leaving 1 book with 1 excerpt and no "null" shown.
        pick("""[{"book_name":" ","extracts":[{"original_text":"x"}]},{"book_name":"无文","extracts":[{"original_text":"  "}]},
            {"book_name":"江城","author":null,"extracts":[{"original_text":"留下的一句","comment":null},"坏条目"]}]""")
        waitForText("共 1 本 / 1 条")
        assertTrue(rule.onAllNodesWithText("null").fetchSemanticsNodes().isEmpty())
        click("开始导入")
        waitForText("已导入")
        assertEquals("", stored("留下的一句")!!.reflection)
    }
}
