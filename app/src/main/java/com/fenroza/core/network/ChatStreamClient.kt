/*
 * Streams one chat reply as ChatStreamChunk values. The request goes to a placeholder host with the
 * path chat/stream through the shared OkHttpClient, whose BaseUrlInterceptor moves it onto
 * ServerConfig.apiBase(). The reply is read line by line as server-sent events: a "data:" prefix is
 * stripped, blank lines, ":" comments and the [DONE] sentinel are skipped, and every other line is
 * decoded as one chunk (so bare JSON lines work too). cancel() aborts the call in flight, and the
 * flow then ends without an error; any other I/O failure is thrown.
 */
package com.fenroza.core.network

import com.fenroza.core.model.ApiError
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.serialization.json.Json
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException

class ChatStreamClient @Inject constructor(
    private val okHttpClient: OkHttpClient,
    private val tokenStore: TokenStore,
    private val json: Json,
) {
    @Volatile private var call: Call? = null

    fun stream(
        conversationId: Long,
        message: String,
        chatType: String,
        bookId: Long?,
        excerptId: Long?,
    ): Flow<ChatStreamChunk> = flow {
        val body = jsonBodyOf(
            "conversation_id" to conversationId,
            "message" to message,
            "chat_type" to chatType,
            "book_id" to bookId,
            "excerpt_id" to excerptId,
        )
        val request = Request.Builder()
            .url(NetworkModule.PLACEHOLDER_BASE + "chat/stream")
            .header("Accept", "text/event-stream")
            .apply { tokenStore.access()?.let { header("Authorization", "Bearer $it") } }
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .build()
        val current = okHttpClient.newCall(request)
        call = current
        try {
            current.execute().use { response ->
                if (response.code == 401) throw ApiError.Unauthorized
                if (!response.isSuccessful) throw ApiError.Business(response.code, "请求失败（${response.code}）")
                val source = response.body?.source() ?: return@use
                while (true) {
                    val line = source.readUtf8Line() ?: break
                    if (line.isBlank() || line.startsWith(":")) continue
                    val data = line.removePrefix("data:").trim()
                    if (data.isEmpty() || data == "[DONE]") continue
                    emit(json.decodeFromString(ChatStreamChunk.serializer(), data))
                }
            }
        } catch (error: IOException) {
            if (!current.isCanceled()) throw error
        } finally {
            if (call === current) call = null
        }
    }.flowOn(Dispatchers.IO)

    fun cancel() {
        call?.cancel()
    }
}
