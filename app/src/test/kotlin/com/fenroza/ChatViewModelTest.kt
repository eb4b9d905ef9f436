/*
 * Checks how ChatViewModel turns a server-sent event stream into the assistant reply it keeps.
 * Every HTTP call gets a 200 response whose body is whatever events the test last set, and every
 * ApiService method throws, so only the streaming path can succeed. Main runs on a standard test
 * dispatcher, while an unconfined watcher on the same scheduler records each emitted state.
 * reply() sets the events, sends a question and steps the scheduler until streaming stops.
 */
package com.fenroza

import com.fenroza.core.data.ChatRepository
import com.fenroza.core.data.ExcerptRepository
import com.fenroza.core.network.ApiService
import com.fenroza.core.network.ChatStreamClient
import com.fenroza.core.network.TokenStore
import com.fenroza.feature.chat.ChatUiState
import com.fenroza.feature.chat.ChatViewModel
import java.lang.reflect.Proxy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestCoroutineScheduler
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** ChatViewModel against a stream client whose HTTP call answers with the server-sent events a test sets. */
@OptIn(ExperimentalCoroutinesApi::class)
class ChatViewModelTest {
    private val scheduler = TestCoroutineScheduler()
    private var events = ""
    /**
     * Answers every request locally; events is read at call time, so each reply call can change
     * the body.
     */
    private val http = OkHttpClient.Builder().addInterceptor { chain ->
        Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
            .body(events.toResponseBody()).build()
    }.build()
    /**
     * Every API method throws, so only the streaming HTTP call can succeed.
     */
    private val api = Proxy.newProxyInstance(ApiService::class.java.classLoader, arrayOf(ApiService::class.java)) { _, _, _ ->
        throw IllegalStateException("offline")
    } as ApiService
    private lateinit var vm: ChatViewModel
    private val seen = mutableListOf<ChatUiState>()
    private val watcher = CoroutineScope(UnconfinedTestDispatcher(scheduler))

    @Before
    fun start() {
        Dispatchers.setMain(StandardTestDispatcher(scheduler))
        vm = ChatViewModel(ChatRepository(api, ChatStreamClient(http, TokenStore(), Json { ignoreUnknownKeys = true })), ExcerptRepository(api))
        vm.init(bookId = 0, bookName = "", excerptId = 0, conversationId = 7)
        watcher.launch { vm.uiState.collect { seen += it } }
    }

    @After
    fun end() {
        watcher.cancel()
        Dispatchers.resetMain()
    }

    /** Sends a question answered by [chunks] (one JSON object each) and returns the reply that was kept. */
    private fun reply(vararg chunks: String): String {
        // Each chunk becomes a "data:" line and a blank line, the server-sent events framing.
        events = chunks.joinToString("") { "data: $it\n\n" }
        vm.send("问题")
        val deadline = System.currentTimeMillis() + 10_000
        do {
            // Steps virtual time and also lets real time pass for work outside the test scheduler;
            // gives up after 10 s.
            scheduler.advanceTimeBy(50)
            scheduler.runCurrent()
            Thread.sleep(2)
        } while (vm.uiState.value.isStreaming && System.currentTimeMillis() < deadline)
        val state = vm.uiState.value
        assertTrue(!state.isStreaming && state.draft.isEmpty() && state.reasoning.isEmpty())
        return state.messages.last().also { assertEquals("assistant", it.role) }.content
    }

    @Test
    fun anErrorChunkBecomesTheReplyUnlessAnswerTextCameFirst() {
        // An error chunk's content becomes the reply; with no content the default failure text is
        // used; after answer text has arrived, a later error leaves that text as the reply.
        assertEquals("模型繁忙", reply("""{"content":"模型繁忙","error":true}""", """{"done":true}"""))
        assertEquals("回复失败，请稍后重试", reply("""{"error":true}"""))
        assertEquals("半句回答", reply("""{"content":"半句回答"}""", """{"content":"连接中断","error":true}"""))
    }

    @Test
    fun reasoningIsShownAsThinkingBeforeTheAnswerAndThenDropped() {
        val answer = reply(
            """{"content":"先想一想","reasoning":true}""", """{"reasoning_end":true}""",
            """{"content":"答案在此"}""", """{"done":true}""",
        )
        assertEquals("答案在此", answer)
        // While reasoning is active only the thinking text shows; after reasoning_end the answer
        // draft grows while the thinking text is still kept.
        assertTrue(seen.any { it.isReasoningActive && it.reasoning == "先想一想" && it.draft.isEmpty() })
        assertTrue(seen.any { !it.isReasoningActive && it.reasoning == "先想一想" && it.draft.isNotEmpty() })
    }

    @Test
    fun doneCarriesNoTextAndAStreamThatJustEndsKeepsWhatCame() {
        // Content sent with done is dropped, a stream without done keeps what came, and an empty
        // stream ends with the placeholder; the three sends leave three user and assistant pairs.
        assertEquals("完整回答", reply("""{"content":"完整回答"}""", """{"content":"多余","done":true}"""))
        assertEquals("半截回答", reply("""{"content":"半截回答"}"""))
        assertEquals("（没有收到回复，请重试）", reply())
        assertEquals(listOf("user", "assistant", "user", "assistant", "user", "assistant"), vm.uiState.value.messages.map { it.role })
    }
}
