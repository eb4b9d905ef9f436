// Stand-in for the FenroZa app's backend, which can't be had here.
// An in-memory HTTP server on the JDK's HttpServer that answers the app's API under /api
// (envelope {code,msg,data}, code 200 = success) and serves uploaded/generated files under /static.
package com.fenroza.stub

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.ceil

/** Encodes the wire models: defaults written, nulls left out (the app's models default them). */
val WireJson = Json { encodeDefaults = true; explicitNulls = false; ignoreUnknownKeys = true }
/** For stream chunks: only the fields that differ from the defaults. */
val StreamChunkJson = Json { encodeDefaults = false; explicitNulls = false }

/** A refusal: envelope code and Chinese msg, sent with HTTP status [http]. */
class ApiFail(val code: Int, override val message: String, val http: Int = 200) : RuntimeException(message)

fun fail(code: Int, msg: String, http: Int = 200): Nothing = throw ApiFail(code, msg, http)

sealed class Resp {
    class Text(val status: Int, val body: String) : Resp()
    class Bytes(val status: Int, val type: String, val bytes: ByteArray, val name: String? = null) : Resp()
    class Stream(val writer: (OutputStream) -> Unit) : Resp()
}

fun envelope(code: Int, msg: String, data: JsonElement?, extra: Map<String, JsonElement> = emptyMap()): String =
    buildJsonObject {
        put("code", code)
        put("msg", msg)
        if (data != null && data !is JsonNull) put("data", data)
        extra.forEach { (k, v) -> put(k, v) }
    }.toString()

inline fun <reified T> ok(v: T, msg: String = "", extra: Map<String, JsonElement> = emptyMap()): Resp =
    Resp.Text(200, envelope(200, msg, WireJson.encodeToJsonElement(v), extra))

fun okEmpty(msg: String = ""): Resp = Resp.Text(200, envelope(200, msg, null))

fun <T> paged(all: List<T>, page: Int, size: Int): PageData<T> {
    val p = page.coerceAtLeast(1)
    val s = size.coerceIn(1, 500)
    val pages = ceil(all.size / s.toDouble()).toInt()
    return PageData(all.drop((p - 1) * s).take(s), all.size, p, s, pages)
}

/** One API request: path segments after /api, query, headers and the body. */
class Req(
    val method: String,
    val seg: List<String>,
    val query: Map<String, String>,
    val headers: Headers,
    val bodyBytes: ByteArray,
    val base: String,
) {
    val body: JsonObject by lazy {
        val type = headers.getFirst("Content-Type").orEmpty().lowercase()
        if (bodyBytes.isEmpty() || type.startsWith("multipart/")) JsonObject(emptyMap())
        else runCatching { WireJson.parseToJsonElement(bodyBytes.toString(Charsets.UTF_8)).jsonObject }
            .getOrElse { fail(400, "请求体不是合法的 JSON") }
    }

    fun q(k: String): String? = query[k]?.takeIf { it.isNotBlank() }
    fun qInt(k: String, def: Int): Int = q(k)?.toIntOrNull() ?: def
    fun qLong(k: String): Long? = q(k)?.toLongOrNull()
    fun qBool(k: String): Boolean = q(k)?.lowercase() in setOf("true", "1", "yes")
    fun page() = qInt("page", 1)
    fun size(def: Int = 20) = qInt("page_size", def)

    /** Matches method and segments ("*" captures one segment); returns the captures. */
    fun on(m: String, vararg p: String): List<String>? {
        if (m != method || p.size != seg.size) return null
        val caps = ArrayList<String>()
        for (i in p.indices) {
            if (p[i] == "*") caps += seg[i] else if (p[i] != seg[i]) return null
        }
        return caps
    }

    fun abs(path: String?): String? = when {
        path.isNullOrBlank() -> null
        path.startsWith("http://") || path.startsWith("https://") -> path
        else -> base + path
    }
}

fun String.idOr404(what: String): Long = toLongOrNull() ?: fail(404, "${what}不存在")

// ── body readers: absent and null are the same; numbers may arrive as strings ──
fun JsonObject.str(k: String): String? = (this[k] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content
fun JsonObject.text(k: String): String? = str(k)?.trim()?.takeIf { it.isNotEmpty() }
fun JsonObject.long(k: String): Long? = str(k)?.trim()?.let { it.toLongOrNull() ?: it.toDoubleOrNull()?.toLong() }
fun JsonObject.int(k: String): Int? = long(k)?.toInt()
fun JsonObject.double(k: String): Double? = str(k)?.trim()?.toDoubleOrNull()
fun JsonObject.has(k: String): Boolean = this[k] != null && this[k] !is JsonNull
fun JsonObject.strList(k: String): List<String>? = when (val e = this[k]) {
    is JsonArray -> e.mapNotNull { (it as? JsonPrimitive)?.takeIf { p -> p !is JsonNull }?.content }
    is JsonNull, null -> null
    is JsonPrimitive -> listOf(e.content)
    else -> null
}

/**
 * The backend stand-in. [start] binds 127.0.0.1 ([port] 0 = any free port) and returns the port;
 * the app's API base is then `http://127.0.0.1:<port>/api`. [accessTtlSeconds] is the access-token
 * lifetime (default 15 min, or the system property fenroza.stub.accessTtlSeconds).
 */
class StubServer @JvmOverloads constructor(
    private val port: Int = 0,
    accessTtlSeconds: Long = System.getProperty("fenroza.stub.accessTtlSeconds")?.toLongOrNull() ?: 900L,
    refreshTtlSeconds: Long = System.getProperty("fenroza.stub.refreshTtlSeconds")?.toLongOrNull() ?: 30L * 86400,
    /** How long the stand-in WeRead sync stays "running". */
    val syncMillis: Long = 1500L,
    /** Pause between stream chunks. */
    val chunkDelayMillis: Long = 40L,
    /** Prints one line per request. */
    val verbose: Boolean = false,
) {
    val store = Store()
    val accessTtlMs = accessTtlSeconds * 1000
    val refreshTtlMs = refreshTtlSeconds * 1000
    val codeTtlMs = 5 * 60 * 1000L
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null

    /** The bound port, after [start]. */
    var boundPort: Int = 0
        private set
    val baseUrl: String get() = "http://127.0.0.1:$boundPort"
    val apiBase: String get() = "$baseUrl/api"

    init {
        loadCatalogue()
        buildEbooks()
    }

    /** The last code mailed to [email] (any purpose), for tests; the console shows the same. */
    fun lastCode(email: String): String? = store.lastCodes[email.trim().lowercase()]

    fun start(): Int {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 64)
        val p = Executors.newCachedThreadPool { r -> Thread(r, "stub-http").apply { isDaemon = true } }
        s.executor = p
        s.createContext("/") { ex -> handle(ex) }
        s.start()
        server = s
        pool = p
        boundPort = s.address.port
        return boundPort
    }

    fun stop() {
        server?.stop(0)
        pool?.shutdownNow()
        server = null
        pool = null
    }

    private fun handle(ex: HttpExchange) {
        try {
            val rawPath = ex.requestURI.rawPath ?: "/"
            val resp: Resp = if (rawPath.startsWith("/static/")) {
                val f = store.files[rawPath]
                if (ex.requestMethod == "GET" && f != null) Resp.Bytes(200, f.first, f.second)
                else Resp.Text(404, envelope(404, "文件不存在", null))
            } else {
                val parts = rawPath.split('/').filter { it.isNotEmpty() }.map { URLDecoder.decode(it, Charsets.UTF_8) }
                val body = ex.requestBody.readAllBytes()
                if (parts.firstOrNull() != "api") Resp.Text(404, envelope(404, "接口不存在（API 位于 /api）", null))
                else {
                    val host = ex.requestHeaders.getFirst("Host") ?: "127.0.0.1:$boundPort"
                    val req = Req(ex.requestMethod.uppercase(), parts.drop(1), parseQuery(ex.requestURI.rawQuery),
                        ex.requestHeaders, body, "http://$host")
                    try {
                        synchronized(store) { route(req) }
                    } catch (f: ApiFail) {
                        Resp.Text(f.http, envelope(f.code, f.message, null))
                    } catch (e: Exception) {
                        System.err.println("[stub] ${req.method} $rawPath failed: $e")
                        e.printStackTrace()
                        Resp.Text(500, envelope(500, "服务器开了个小差，请稍后再试", null))
                    }
                }
            }
            send(ex, resp)
            if (verbose) println("[http] ${ex.requestMethod} ${ex.requestURI} -> ${ex.responseCode}")
        } catch (e: Exception) {
            if (verbose) println("[http] ${ex.requestMethod} ${ex.requestURI} aborted: $e")
        } finally {
            ex.close()
        }
    }

    private fun send(ex: HttpExchange, r: Resp) {
        val h = ex.responseHeaders
        when (r) {
            is Resp.Text -> {
                val b = r.body.toByteArray(Charsets.UTF_8)
                h.set("Content-Type", "application/json; charset=utf-8")
                ex.sendResponseHeaders(r.status, b.size.toLong())
                ex.responseBody.use { it.write(b) }
            }
            is Resp.Bytes -> {
                h.set("Content-Type", r.type)
                if (r.name != null) h.set("Content-Disposition", "attachment; filename=\"${r.name}\"")
                ex.sendResponseHeaders(r.status, if (r.bytes.isEmpty()) -1 else r.bytes.size.toLong())
                if (r.bytes.isNotEmpty()) ex.responseBody.use { it.write(r.bytes) }
            }
            is Resp.Stream -> {
                h.set("Content-Type", "text/event-stream; charset=utf-8")
                h.set("Cache-Control", "no-cache")
                h.set("X-Accel-Buffering", "no")
                ex.sendResponseHeaders(200, 0)
                ex.responseBody.use { r.writer(it) }
            }
        }
    }

    private fun route(r: Req): Resp {
        if (r.seg.isEmpty()) return ok(mapOf("service" to "fenroza-stub-server"))
        return when (r.seg[0]) {
            "auth" -> authRoutes(r)
            "books" -> bookRoutes(r)
            "shelf" -> shelfRoutes(r)
            "records" -> recordRoutes(r)
            "excerpts" -> excerptRoutes(r)
            "reports" -> reportRoutes(r)
            "chat" -> chatRoutes(r)
            "knowledge" -> knowledgeRoutes(r)
            "portrait" -> portraitRoutes(r)
            "ebooks" -> ebookRoutes(r)
            else -> null
        } ?: fail(404, "接口不存在", 404)
    }

    private fun parseQuery(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            val i = it.indexOf('=')
            val k = if (i < 0) it else it.substring(0, i)
            val v = if (i < 0) "" else it.substring(i + 1)
            URLDecoder.decode(k, Charsets.UTF_8) to URLDecoder.decode(v, Charsets.UTF_8)
        }
}

fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toIntOrNull() ?: 8080
    val s = StubServer(port = port, verbose = true)
    s.start()
    println("FenroZa backend stand-in listening on ${s.baseUrl}  (API base ${s.apiBase})")
}
