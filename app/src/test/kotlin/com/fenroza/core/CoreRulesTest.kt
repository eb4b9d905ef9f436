/*
 * Tests the network stack and the Markdown parser end to end. A JDK HttpServer on a free loopback
 * port records each request's raw path, query and Authorization header in seen, and replies with
 * whatever the swappable answer lambda returns. The client, Retrofit service and interceptors are
 * built through NetworkModule, with the token store seeded and the server config pointed at this
 * server. Each test sets answer first, then makes calls and checks both the response and what seen
 * recorded; stop shuts the server down after every test.
 */
package com.fenroza.core

import com.fenroza.core.data.requireData
import com.fenroza.core.data.safeCall
import com.fenroza.core.model.ApiError
import com.fenroza.core.model.MarkdownBlock
import com.fenroza.core.model.MarkdownSpan
import com.fenroza.core.model.parseMarkdown
import com.fenroza.core.network.AuthInterceptor
import com.fenroza.core.network.BaseUrlInterceptor
import com.fenroza.core.network.NetworkModule
import com.fenroza.core.network.ServerConfig
import com.fenroza.core.network.TokenRefresher
import com.fenroza.core.network.TokenStore
import com.fenroza.core.network.jsonBodyOf
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

/** The network and model rules every job rests on, against a scripted server on loopback. */
class CoreRulesTest {
    /** What the server saw: path?query and the Authorization header. */
    private val seen = mutableListOf<Pair<String, String?>>()
    /**
     * The default reply is a 200 envelope whose data is null; tests that need other statuses or
     * headers replace it before calling.
     */
    private var answer: (path: String, auth: String?) -> Pair<Int, String> = { _, _ -> 200 to """{"code":200,"msg":"","data":null}""" }
    /**
     * Port 0 lets the OS pick a free port, read back through server.address.port when the server
     * config is built.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val auth = ex.requestHeaders.getFirst("Authorization")
            // The handler runs on the server's thread, not the test thread, so additions to seen
            // are synchronized.
            synchronized(seen) { seen += ex.requestURI.rawPath + (ex.requestURI.rawQuery?.let { "?$it" } ?: "") to auth }
            val (status, body) = answer(ex.requestURI.rawPath, auth)
            val bytes = body.toByteArray()
            // For HttpServer, a length of -1 means the response has no body; 0 would mean chunked,
            // so empty answers use -1.
            ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }
    /**
     * The store is seeded so that the first request carries "Bearer old", which the 401 test
     * relies on.
     */
    private val tokens = TokenStore().apply { update("old", "r1") }
    private val serverConfig = ServerConfig().apply { update("http://127.0.0.1:${server.address.port}/") }
    private val auth = AuthInterceptor(tokens)
    private val client = NetworkModule.provideOkHttp(tokens, auth, serverConfig, NetworkModule.provideLogging())
    private val api = NetworkModule.provideApiService(NetworkModule.provideRetrofit(client, NetworkModule.provideJson()))

    @After
    fun stop() = server.stop(0)

    /**
     * Every request targets the placeholder base; the client is expected to move it onto the
     * configured server.
     */
    private fun get(path: String) = client.newCall(Request.Builder().url(NetworkModule.PLACEHOLDER_BASE + path).build()).execute()

    @Test
    fun requestsAreRewrittenOntoTheConfiguredServerKeepingTheEncodedPathAndQuery() {
        get("shelf/a%20b/?keyword=a%26b%3Dc&page=2").close()
        // The expected path gains the /api prefix, while %20 and the escaped &, = in the query
        // stay encoded exactly as sent.
        assertEquals("/api/shelf/a%20b/?keyword=a%26b%3Dc&page=2", seen.single().first)
    }

    @Test
    fun a401IsRefreshedOnceAndTheCallReplayed() {
        var refreshes = 0
        auth.refresher = object : TokenRefresher {
            override suspend fun refresh(): String = "new".also { refreshes++ }
        }
        // Only the refreshed token gets a 200, so the call succeeds only if the replay carries
        // "Bearer new".
        answer = { _, header -> if (header == "Bearer new") 200 to "{}" else 401 to "" }
        val response = get("auth/me")
        assertEquals(200, response.code)
        assertEquals(1, refreshes)
        assertEquals(listOf("Bearer old", "Bearer new"), seen.map { it.second })
    }

    @Test
    fun authPathsAndAFailedRefreshKeepTheir401() {
        var refreshes = 0
        auth.refresher = object : TokenRefresher {
            override suspend fun refresh(): String? = null.also { refreshes++ }
        }
        // Every call is refused with 401, whatever its path or token.
        answer = { _, _ -> 401 to """{"code":401,"msg":"邮箱或密码错误"}""" }
        val login = client.newCall(Request.Builder().url(NetworkModule.PLACEHOLDER_BASE + "auth/login")
            .post("{}".toRequestBody("application/json".toMediaType())).build()).execute()
        assertEquals(401, login.code)
        // The login call keeps its 401 without any refresh attempt.
        assertEquals(0, refreshes)
        assertEquals(401, get("shelf/").code)
        // A refresher that returns null is tried once, and the original 401 reaches the caller.
        assertEquals(1, refreshes)
    }

    @Test
    fun envelopeAndHttpErrorsMapToApiError() = runBlocking {
        suspend fun meFails(status: Int, body: String): Throwable? {
            answer = { _, _ -> status to body }
            return safeCall { requireData(api.me()) }.exceptionOrNull()
        }
        assertEquals(ApiError.Business(1001, "昵称已被占用"), meFails(200, """{"code":1001,"msg":"昵称已被占用","data":null}"""))
        // A 200 envelope with null data and an empty msg is expected to become Business(200) with
        // the fallback message.
        assertEquals(ApiError.Business(200, "请求失败"), meFails(200, """{"code":200,"msg":"","data":null}"""))
        assertEquals(ApiError.Unauthorized, meFails(401, ""))
        assertEquals(ApiError.Business(500, "数据库忙"), meFails(500, """{"code":500,"msg":"数据库忙"}"""))
        // An empty 404 body is expected to map to Business(404) with a fixed message rather than
        // Unauthorized or Network.
        assertEquals(ApiError.Business(404, "请求的资源不存在"), meFails(404, ""))
        // Once the server is stopped, the next call cannot connect, which is expected to surface
        // as ApiError.Network.
        server.stop(0)
        assert(meFails(200, "{}") is ApiError.Network)
    }

    @Test
    fun jsonBodyOfNestsMapsAndLists() {
        val body = jsonBodyOf(
            "name" to "论语", "pages" to 3, "score" to 9.5, "author" to null,
            "books" to listOf(mapOf("title" to "庄子", "extracts" to listOf(mapOf("content" to "逍遥", "page" to 1)))),
        )
        assertEquals(
            """{"name":"论语","pages":3,"score":9.5,"author":null,"books":[{"title":"庄子","extracts":[{"content":"逍遥","page":1}]}]}""",
            body.toString(),
        )
    }

    @Test
    fun parseMarkdownReadsBlocksAndInlineStyles() {
        // The single newline stays inside one paragraph, "2)" becomes a "2." bullet, the two >
        // lines merge into one quote, and the fenced block keeps its inner line.
        val blocks = parseMarkdown("## 读后感\n第一行\n第二行 **重点** 与 *轻* `c`\n\n- 甲\n2) 乙\n> 引\n> 文\n---\n```\nval x = 1\n```")
        assertEquals(
            listOf(
                MarkdownBlock.Heading(2, listOf(MarkdownSpan("读后感"))),
                MarkdownBlock.Paragraph(listOf(MarkdownSpan("第一行\n第二行 "), MarkdownSpan("重点", bold = true),
                    MarkdownSpan(" 与 "), MarkdownSpan("轻", italic = true), MarkdownSpan(" "), MarkdownSpan("c", code = true))),
                MarkdownBlock.Bullet("•", listOf(MarkdownSpan("甲"))),
                MarkdownBlock.Bullet("2.", listOf(MarkdownSpan("乙"))),
                MarkdownBlock.Quote(listOf(MarkdownSpan("引\n文"))),
                MarkdownBlock.Divider,
                MarkdownBlock.Code("val x = 1"),
            ),
            blocks,
        )
    }
}
