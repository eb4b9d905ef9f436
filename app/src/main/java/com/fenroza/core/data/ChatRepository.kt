/*
 * Sends chat conversation requests to the API and returns each result wrapped by safeCall as a
 * Result, with response payloads unwrapped by requireData. Streamed replies skip Result and come
 * from the stream client as a Flow of chunks. cancelStream stops that stream.
 */
package com.fenroza.core.data

import com.fenroza.core.model.ApiError
import com.fenroza.core.model.Conversation
import com.fenroza.core.model.PageData
import com.fenroza.core.network.ApiService
import com.fenroza.core.network.ChatStreamChunk
import com.fenroza.core.network.ChatStreamClient
import com.fenroza.core.network.jsonBodyOf
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow

@Singleton
class ChatRepository @Inject constructor(
    private val api: ApiService,
    private val streamClient: ChatStreamClient,
) {
    suspend fun createConversation(
        chatType: String?,
        bookId: Long? = null,
        excerptId: Long? = null,
        title: String? = null,
    ): Result<Long> = safeCall {
        val conv = api.createConversation(
            jsonBodyOf(
                "chat_type" to chatType,
                "book_id" to bookId?.takeIf { it > 0 },
                "excerpt_id" to excerptId?.takeIf { it > 0 },
                "title" to title,
            )
        ).requireData()
        // Only the new conversation's id is returned to the caller.
        conv.id
    }

    suspend fun conversation(id: Long): Result<Conversation> = safeCall {
        api.conversationDetail(id).requireData()
    }

    suspend fun conversations(
        page: Int = 1,
        pageSize: Int = 20,
        chatType: String? = null,
        status: String? = null,
        days: Int? = null,
    ): Result<PageData<Conversation>> = safeCall {
        api.listConversations(page, pageSize, chatType, status, days).requireData()
    }

    /**
     * There is no payload to unwrap; a failure envelope is raised as a business error.
     */
    suspend fun deleteConversation(id: Long): Result<Unit> = safeCall {
        val env = api.deleteConversation(id)
        if (!env.isSuccess) throw ApiError.Business(env.code, env.msg)
    }

    /**
     * Book and excerpt ids are forwarded as given, without the positive-id filtering done in
     * createConversation.
     */
    fun stream(
        conversationId: Long,
        message: String,
        chatType: String,
        bookId: Long?,
        excerptId: Long?,
    ): Flow<ChatStreamChunk> = streamClient.stream(
        conversationId = conversationId,
        message = message,
        chatType = chatType,
        bookId = bookId,
        excerptId = excerptId,
    )

    fun cancelStream() = streamClient.cancel()
}
