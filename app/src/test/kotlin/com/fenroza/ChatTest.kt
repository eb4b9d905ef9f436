/*
 * Exercises the chat screens: the global chat from the floating button, book and excerpt chats,
 * stopping a streamed reply, and the conversation history with its filters and deletion. The UI
 * tests sign in, seed shelf entries or conversations over HTTP, tap through Compose and check the
 * server store. ChatStopTest points the app at a second server that waits between chunks, so a
 * stop can land mid-reply. ChatHistoryFilterTest drives ChatHistoryViewModel directly, holding
 * each request until the test answers it, to check that only the latest filter's reply is applied.
 */
package com.fenroza

import android.app.Application
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.fenroza.core.data.ChatRepository
import com.fenroza.core.model.Conversation
import com.fenroza.core.network.ChatStreamClient
import com.fenroza.core.network.TokenStore
import com.fenroza.feature.chat.ChatHistoryViewModel
import com.fenroza.feature.chat.ChatTypeFilter
import com.fenroza.stub.StubServer
import com.fenroza.stub.TIME
import java.time.LocalDateTime
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The floating chat button: the one clickable node with neither text nor a description. */
fun AppTest.clickFloatingButton() {
    // Matches clickable nodes that have neither a Text nor a ContentDescription property.
    val unlabeled = hasClickAction() and SemanticsMatcher("unlabeled") {
        SemanticsProperties.Text !in it.config && SemanticsProperties.ContentDescription !in it.config
    }
    waitFor("the floating button") { rule.onAllNodes(unlabeled).fetchSemanticsNodes().isNotEmpty() }
    // Clicks the last match, the one drawn last, because earlier unlabeled clickable nodes can
    // also match.
    rule.onAllNodes(unlabeled).run { get(fetchSemanticsNodes().size - 1) }.performClick()
    rule.waitForIdle()
}

class ChatTest : AppTest() {
    private fun token(email: String) = accessToken(email, "secret123")

    /**
     * Shelves the first catalogue book for this user and returns it, so that tests can use its
     * title and id.
     */
    private fun shelveBook(email: String) = server.store.books.first().also {
        post("shelf/", """{"book_id":${it.id}}""", token(email))
    }

    @Test
    fun globalChatFromTheFloatingButtonStreamsAReplyAndStartsANewConversation() {
        signIn()
        clickFloatingButton()
        waitForText("你好，我是墨墨")
        click("推荐一本书")
        waitForText("你的书架还是空的", substring = true)
        // The newest conversation with messages belongs to this chat; its message list fills while
        // the reply streams, so its size is polled under the store's lock.
        val conv = synchronized(server.store) { server.store.conversations.last { it.messages.isNotEmpty() } }
        waitFor("both messages stored") { synchronized(server.store) { conv.messages.size == 2 } }
        assertEquals(listOf("user", "assistant"), conv.messages.map { it.role })
        assertEquals("推荐一本书", conv.messages[0].content)
        waitForText("发送") // the reply has been revealed in full
        click("新对话")
        waitForText("已开始新对话")
        waitForText("你好，我是墨墨")
    }

    @Test
    fun bookChatFromBookDetailAnswersAboutTheBook() {
        val book = shelveBook(signIn())
        click("书架")
        click(book.title)
        click("AI 伴读")
        waitForText("和墨墨聊聊《${book.title}》")
        type("问问墨墨…", "这本书讲了什么")
        click("发送")
        waitForText("关于《${book.title}》", substring = true)
        // A chat opened from a book's detail screen is stored with the book chat type.
        assertEquals("book", synchronized(server.store) { server.store.conversations.last().chatType })
    }

    @Test
    fun excerptChatFromAnExcerptQuotesTheReflection() {
        val email = signIn()
        val book = shelveBook(email)
        // The reflection saved with the excerpt is what the excerpt chat's reply quotes back.
        post("excerpts", """{"book_id":${book.id},"content":"人是为了活着本身而活着","reflection":"活着本身就是意义"}""", token(email))
        click("摘抄")
        waitForText("人是为了活着本身而活着")
        click("对话")
        waitForText("来聊聊这段摘抄")
        click("这段话该怎么理解？")
        waitForText("你当时的想法是：活着本身就是意义", substring = true)
    }
}

/** Against a stand-in that pauses between chunks, so that a reply can be stopped halfway. */
class ChatStopTest : AppTest() {
    companion object {
        /**
         * One server for every test in the class, started on first use; port 0 picks a free port,
         * and each chunk waits 400 ms.
         */
        val slow: StubServer by lazy { StubServer(port = 0, chunkDelayMillis = 400L).also { it.start() } }
    }

    /**
     * Points the app at the slow server instead of the default one.
     */
    override val serverUrl: String get() = slow.baseUrl

    /** Signs a new user in, asks for a book in a global chat and waits until its thinking shows. */
    private fun askForABook() {
        val email = newEmail()
        // Registers through the email-code flow, reading back the code the slow server last issued
        // for this address.
        slow.post("auth/send-code", """{"email":"$email"}""")
        slow.post("auth/register-with-code",
            """{"email":"$email","code":"${slow.lastCode(email)}","password":"secret123","nickname":"读者"}""")
        passwordLogin(email, "secret123")
        waitForText("首页")
        clickFloatingButton()
        click("推荐一本书")
        // Returns once the thinking text shows, so a test can stop either before or after the
        // answer starts.
        waitForText("思考中…")
        waitForText("先看你的书架：共 0 本", substring = true)
    }

    @Test
    fun stopWhileOnlyThinkingShowsEndsWithoutAnErrorText() {
        askForABook()
        click("停止")
        waitForText("（没有收到回复，请重试）") // not the cancelled call's exception message
    }

    @Test
    fun stopEndsAReplyAfterItsThinkingWasShown() {
        askForABook()
        waitForText("你的书架还是空的", substring = true)
        click("停止")
        waitForText("发送")
        // Two seconds covers several 400 ms chunks, so any text still streaming after the stop
        // would have appeared.
        Thread.sleep(2_000)
        rule.waitForIdle()
        assertTrue(rule.onAllNodesWithText("就能根据它们来回答", substring = true).fetchSemanticsNodes().isEmpty())
    }
}

class ChatHistoryTest : AppTest() {
    @Test
    fun historyFiltersByTypeAndDaysAndTitlesUntitledConversations() {
        val email = signIn()
        val token = accessToken(email, "secret123")
        val book = server.store.books.first()
        fun chat(body: String, message: String): Long {
            val id = Regex("\"id\"\\s*:\\s*(\\d+)").find(post("chat/conversations", body, token))!!.groupValues[1].toLong()
            if (message.isNotEmpty()) post("chat/stream", """{"conversation_id":$id,"message":"$message"}""", token)
            return id
        }
        // Four conversations: a global and a book chat with one message each, an empty global one,
        // and one whose time is then set ten days back.
        chat("""{"chat_type":"global"}""", "帮我规划阅读时间")
        chat("""{"chat_type":"book","book_id":${book.id}}""", "这本书值得读吗")
        chat("""{"chat_type":"global"}""", "") // never used: hidden
        val old = chat("""{"chat_type":"global"}""", "很久以前的问题")
        synchronized(server.store) {
            // Ten days back falls outside the 7-day filter, so only this chat drops out under it.
            server.store.conversations.first { it.id == old }.updateTime = LocalDateTime.now().minusDays(10).format(TIME)
        }
        rule.onNodeWithContentDescription("对话记录").performClick()
        waitForText("帮我规划阅读时间")
        // A book chat without a title is listed as the book's title in brackets followed by 伴读.
        waitForText("《${book.title}》伴读")
        waitForText("很久以前的问题")
        // One delete button per listed conversation: three, because the empty conversation is not
        // listed.
        assertEquals(3, rule.onAllNodesWithText("删除").fetchSemanticsNodes().size)
        click("伴读")
        waitFor("global chats gone") { rule.onAllNodesWithText("帮我规划阅读时间").fetchSemanticsNodes().isEmpty() }
        waitForText("《${book.title}》伴读")
        click("全部")
        click("7天内")
        waitForText("帮我规划阅读时间")
        waitFor("the old chat gone") { rule.onAllNodesWithText("很久以前的问题").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun historyOpensDeletesAndStartsChats() {
        val email = signIn()
        val token = accessToken(email, "secret123")
        val book = server.store.books.first()
        val body = post("chat/conversations", """{"chat_type":"book","book_id":${book.id}}""", token)
        val id = Regex("\"id\"\\s*:\\s*(\\d+)").find(body)!!.groupValues[1].toLong()
        post("chat/stream", """{"conversation_id":$id,"message":"这本书值得读吗"}""", token)
        val other = Regex("\"id\"\\s*:\\s*(\\d+)").find(post("chat/conversations", """{"chat_type":"global"}""", token))!!.groupValues[1]
        post("chat/stream", """{"conversation_id":$other,"message":"要删掉的对话"}""", token)
        rule.onNodeWithContentDescription("对话记录").performClick()
        click("《${book.title}》伴读")
        waitForText("《${book.title}》")
        waitForText("这本书值得读吗")
        waitForText("关于《${book.title}》", substring = true)
        rule.onNodeWithContentDescription("返回").performClick()
        waitForText("要删掉的对话")
        // The list is newest first, so the first delete button belongs to the global chat created
        // last.
        rule.onAllNodesWithText("删除")[0].performClick() // the newest first
        waitForText("已删除")
        waitFor("the row gone") { rule.onAllNodesWithText("要删掉的对话").fetchSemanticsNodes().isEmpty() }
        // The conversation is gone from the server too, not only from the list.
        assertTrue(synchronized(server.store) { server.store.conversations.none { it.id == other.toLong() } })
        click("新对话")
        waitForText("你好，我是墨墨")
    }
}

/** Chat history when filters change faster than the server answers. */
@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class ChatHistoryFilterTest {
    @Test
    fun onlyTheLatestFilterFillsTheListAndEndsTheLoading() {
        val server = PendingApi()
        val vm = ChatHistoryViewModel(ChatRepository(server.api, ChatStreamClient(OkHttpClient(), TokenStore(), Json)))
        fun rows(vararg ids: Long) = page(ids.map { Conversation(id = it, title = "对话 $it", messageCount = 1) }, of = 1)
        server.take("listConversations").answer(rows(1, 2, 3))
        // Three filter changes in a row, each starting its own request; only the last one,
        // EXCERPT, should count.
        val calls = listOf(ChatTypeFilter.BOOK, ChatTypeFilter.GLOBAL, ChatTypeFilter.EXCERPT).map {
            vm.onTypeFilterChange(it)
            server.take("listConversations")
        }
        // A reply for a superseded filter neither replaces the rows nor ends the loading.
        calls[0].answer(rows(2))
        assertEquals(true, vm.uiState.value.isLoading)
        assertEquals(listOf(1L, 2L, 3L), vm.uiState.value.items.map { it.id })
        // The latest filter's reply fills the list; the GLOBAL reply that arrives after it is
        // ignored and loading stays off.
        calls[2].answer(rows(5))
        calls[1].answer(rows(3))
        assertEquals(listOf(5L), vm.uiState.value.items.map { it.id })
        assertEquals(false, vm.uiState.value.isLoading)
    }
}
