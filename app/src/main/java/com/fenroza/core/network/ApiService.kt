/*
 * Declares the app's HTTP endpoints as Retrofit suspend functions. Relative paths resolve against
 * the base URL, so the trailing slash in paths such as shelf/ and records/ is part of the
 * requested URL. Every call except ebookFile returns an ApiEnvelope that the caller unwraps.
 * Nullable @Query arguments are left out of the URL when null. The Kotlin default values apply
 * only to Kotlin callers.
 */
package com.fenroza.core.network

import com.fenroza.core.model.ApiEnvelope
import com.fenroza.core.model.AuthTokens
import com.fenroza.core.model.BookInfo
import com.fenroza.core.model.Conversation
import com.fenroza.core.model.DurationStats
import com.fenroza.core.model.EbookInfo
import com.fenroza.core.model.Excerpt
import com.fenroza.core.model.ExcerptDay
import com.fenroza.core.model.ExcerptDetail
import com.fenroza.core.model.ExcerptGroup
import com.fenroza.core.model.InsightReportDetail
import com.fenroza.core.model.InsightReportItem
import com.fenroza.core.model.KnowledgeGraphData
import com.fenroza.core.model.KnowledgeInsight
import com.fenroza.core.model.KnowledgeNodeDetail
import com.fenroza.core.model.PageData
import com.fenroza.core.model.PortraitData
import com.fenroza.core.model.ReadRecord
import com.fenroza.core.model.ReadingProgress
import com.fenroza.core.model.ReportDetail
import com.fenroza.core.model.ReportItem
import com.fenroza.core.model.SearchResult
import com.fenroza.core.model.ShelfItem
import com.fenroza.core.model.ShelfStats
import com.fenroza.core.model.TrendDay
import com.fenroza.core.model.User
import com.fenroza.core.model.WereadStatus
import com.fenroza.core.model.WereadSyncStatus

import kotlinx.serialization.json.JsonObject

import okhttp3.MultipartBody
import okhttp3.ResponseBody

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming

/**
 * FenroZa Retrofit 接口。
 *
 * 业务端点返回 [ApiEnvelope] 包装。
 */
interface ApiService {

    // ── 认证 ──
    @POST("auth/send-code")
    suspend fun sendCode(@Body body: Map<String, String>): ApiEnvelope<Unit>

    /**
     * The payload is a string-to-boolean map, not a typed model, so callers look the key up
     * themselves.
     */
    @POST("auth/check-email")
    suspend fun checkEmail(@Body body: Map<String, String>): ApiEnvelope<Map<String, Boolean>>

    /**
     * One of the calls that return AuthTokens; they differ only in path and in the keys of the
     * request body map.
     */
    @POST("auth/register")
    suspend fun register(@Body body: Map<String, String>): ApiEnvelope<AuthTokens>

    @POST("auth/register-with-code")
    suspend fun registerWithCode(@Body body: Map<String, String>): ApiEnvelope<AuthTokens>

    @POST("auth/login")
    suspend fun login(@Body body: Map<String, String>): ApiEnvelope<AuthTokens>

    @POST("auth/login-with-code")
    suspend fun loginWithCode(@Body body: Map<String, String>): ApiEnvelope<AuthTokens>

    /**
     * AuthInterceptor matches this path by its /auth/refresh suffix and sends it without an
     * Authorization header, so any credential the call needs must go in the body map.
     */
    @POST("auth/refresh")
    suspend fun refresh(@Body body: Map<String, String>): ApiEnvelope<AuthTokens>

    @POST("auth/forgot-password")
    suspend fun forgotPassword(@Body body: Map<String, String>): ApiEnvelope<Unit>

    @POST("auth/reset-password")
    suspend fun resetPassword(@Body body: Map<String, String>): ApiEnvelope<Unit>

    /**
     * Takes no credentials of its own; the Bearer header comes from AuthInterceptor.
     */
    @GET("auth/me")
    suspend fun me(): ApiEnvelope<User>

    /**
     * The body is a free-form JsonObject, so the caller decides which fields to send and the
     * server decides which it accepts; the reply is the resulting User.
     */
    @PUT("auth/profile")
    suspend fun updateProfile(@Body body: JsonObject): ApiEnvelope<User>

    @Multipart
    @POST("auth/upload-avatar")
    suspend fun uploadAvatar(@Part file: MultipartBody.Part): ApiEnvelope<Map<String, String>>

    @PUT("auth/weread-api-key")
    suspend fun saveWereadKey(@Body body: Map<String, String>): ApiEnvelope<Unit>

    /**
     * saveWereadKey returns no payload, so this separate call is how the key's state is read back.
     */
    @GET("auth/weread-api-key/status")
    suspend fun wereadStatus(): ApiEnvelope<WereadStatus>

    /**
     * Takes no request body and answers only with a boolean map; wereadSyncStatus is the separate
     * call for its state.
     */
    @POST("auth/weread-sync")
    suspend fun wereadSync(): ApiEnvelope<Map<String, Boolean>>

    @GET("auth/weread-sync/status")
    suspend fun wereadSyncStatus(): ApiEnvelope<WereadSyncStatus>

    // ── 书籍 ──
    @GET("books/search")
    suspend fun searchBooks(
        @Query("keyword") keyword: String? = null,
        @Query("isbn") isbn: String? = null,
    ): ApiEnvelope<SearchResult>

    @GET("books/{id}")
    suspend fun bookDetail(@Path("id") id: Long): ApiEnvelope<BookInfo>

    /**
     * The book fields go as a JsonObject, and the BookInfo the server creates is returned.
     */
    @POST("books/manual")
    suspend fun manualAddBook(@Body body: JsonObject): ApiEnvelope<BookInfo>

    // ── 书架 ──
    @GET("shelf/")
    suspend fun shelf(
        @Query("read_status") readStatus: String? = null,
        @Query("tag") tag: String? = null,
        @Query("keyword") keyword: String? = null,
        @Query("sort_by") sortBy: String = "add_time",
        @Query("sort_order") sortOrder: String = "desc",
        @Query("page") page: Int = 1,
        @Query("page_size") pageSize: Int = 20,
    ): ApiEnvelope<PageData<ShelfItem>>

    @GET("shelf/stats")
    suspend fun shelfStats(): ApiEnvelope<ShelfStats>

    /**
     * Same shelf/ path as the listing, trailing slash included; only the HTTP method tells the two
     * calls apart.
     */
    @POST("shelf/")
    suspend fun addToShelf(@Body body: JsonObject): ApiEnvelope<ShelfItem>

    @GET("shelf/{id}")
    suspend fun shelfDetail(@Path("id") id: Long): ApiEnvelope<ShelfItem>

    /**
     * The JsonObject carries only what the caller puts in it; the returned ShelfItem shows the
     * server state after the change.
     */
    @PUT("shelf/{id}")
    suspend fun updateShelf(@Path("id") id: Long, @Body body: JsonObject): ApiEnvelope<ShelfItem>

    /**
     * With a Unit payload, success can be judged only from the envelope.
     */
    @DELETE("shelf/{id}")
    suspend fun removeFromShelf(@Path("id") id: Long): ApiEnvelope<Unit>

    // ── 阅读记录 ──
    @GET("records/")
    suspend fun readRecords(
        @Query("page") page: Int = 1,
        @Query("page_size") pageSize: Int = 20,
        @Query("user_book_id") userBookId: Long? = null,
    ): ApiEnvelope<PageData<ReadRecord>>

    @POST("records/")
    suspend fun createRecord(@Body body: JsonObject): ApiEnvelope<ReadRecord>

    /**
     * weeklyStats, monthlyStats and yearStats take no parameters and share DurationStats, so the
     * path alone picks the time window.
     */
    @GET("records/weekly")
    suspend fun weeklyStats(): ApiEnvelope<DurationStats>

    @GET("records/monthly")
    suspend fun monthlyStats(): ApiEnvelope<DurationStats>

    @GET("records/year-stats")
    suspend fun yearStats(): ApiEnvelope<DurationStats>

    /**
     * days defaults to 30, so readingTrend() requests records/trend?days=30.
     */
    @GET("records/trend")
    suspend fun readingTrend(@Query("days") days: Int = 30): ApiEnvelope<List<TrendDay>>

    // ── 摘录 ──
    @GET("excerpts/stats/trend")
    suspend fun excerptTrendRaw(@Query("days") days: Int = 365): ApiEnvelope<List<ExcerptDay>>

    /**
     * keyword is dropped when null, so excerptGroups() asks for page 1 with page_size 20 and no
     * keyword.
     */
    @GET("excerpts/grouped")
    suspend fun excerptGroups(
        @Query("keyword") keyword: String? = null,
        @Query("page") page: Int = 1,
        @Query("page_size") pageSize: Int = 20,
    ): ApiEnvelope<PageData<ExcerptGroup>>

    /**
     * Returns ExcerptDetail, not the Excerpt type used by the list and write calls.
     */
    @GET("excerpts/{id}")
    suspend fun excerptDetail(@Path("id") id: Long): ApiEnvelope<ExcerptDetail>

    /**
     * Each null filter is left out, so with all defaults only page=1&page_size=20 is sent; any
     * filters that are set go into the same URL together.
     */
    @GET("excerpts/")
    suspend fun excerpts(
        @Query("tag") tag: String? = null,
        @Query("book_id") bookId: Long? = null,
        @Query("keyword") keyword: String? = null,
        @Query("kind") kind: String? = null,
        @Query("page") page: Int = 1,
        @Query("page_size") pageSize: Int = 20,
    ): ApiEnvelope<PageData<Excerpt>>

    @POST("excerpts/")
    suspend fun createExcerpt(@Body body: JsonObject): ApiEnvelope<Excerpt>

    /**
     * The reply is a string-to-int map, not the excerpts themselves.
     */
    @POST("excerpts/import")
    suspend fun importExcerpts(@Body body: JsonObject): ApiEnvelope<Map<String, Int>>

    @PUT("excerpts/{id}")
    suspend fun updateExcerpt(@Path("id") id: Long, @Body body: JsonObject): ApiEnvelope<Excerpt>

    @DELETE("excerpts/{id}")
    suspend fun deleteExcerpt(@Path("id") id: Long): ApiEnvelope<Unit>

    // ── 报告 ──
    @GET("reports/")
    suspend fun reports(
        @Query("page") page: Int = 1,
        @Query("page_size") pageSize: Int = 20,
        @Query("only_unread") onlyUnread: Boolean = false,
    ): ApiEnvelope<PageData<ReportItem>>

    /**
     * The count arrives inside a map under a server-chosen key, not as a bare number.
     */
    @GET("reports/unread-count")
    suspend fun reportUnreadCount(): ApiEnvelope<Map<String, Int>>

    @GET("reports/{id}")
    suspend fun reportDetail(@Path("id") id: Long): ApiEnvelope<ReportDetail>

    // ── 电子书 ──
    @GET("ebooks/book/{book_id}")
    suspend fun ebookByBook(@Path("book_id") bookId: Long): ApiEnvelope<EbookInfo>

    @Streaming
    @GET("ebooks/{ebook_id}/file")
    suspend fun ebookFile(@Path("ebook_id") ebookId: Long): Response<ResponseBody>

    /**
     * The nullable payload lets the server answer with no progress, so callers must handle null.
     */
    @GET("ebooks/progress/{book_id}")
    suspend fun ebookProgress(@Path("book_id") bookId: Long): ApiEnvelope<ReadingProgress?>

    /**
     * Shares the path of ebookProgress; only POST versus GET separates saving from reading.
     */
    @POST("ebooks/progress/{book_id}")
    suspend fun saveProgress(
        @Path("book_id") bookId: Long,
        @Body body: JsonObject,
    ): ApiEnvelope<ReadingProgress>

    // ── 聊天 ──
    @GET("chat/conversations")
    suspend fun listConversations(
        @Query("page") page: Int = 1,
        @Query("page_size") pageSize: Int = 20,
        @Query("chat_type") chatType: String? = null,
        @Query("status") status: String? = null,
        @Query("days") days: Int? = null,
    ): ApiEnvelope<PageData<Conversation>>

    @POST("chat/conversations")
    suspend fun createConversation(@Body body: JsonObject): ApiEnvelope<Conversation>

    @GET("chat/conversations/{id}")
    suspend fun conversationDetail(@Path("id") id: Long): ApiEnvelope<Conversation>

    @DELETE("chat/conversations/{id}")
    suspend fun deleteConversation(@Path("id") id: Long): ApiEnvelope<Unit>

    // ── 知识图谱 ──
    @GET("knowledge/insight/summary")
    suspend fun insightSummary(@Query("force") force: Boolean = false): ApiEnvelope<KnowledgeInsight?>

    /**
     * With defaults this sends max_nodes=200 and min_weight=0.4; the payload type allows null.
     */
    @GET("knowledge/graph/data")
    suspend fun knowledgeGraph(
        @Query("max_nodes") maxNodes: Int = 200,
        @Query("min_weight") minWeight: Double = 0.4,
    ): ApiEnvelope<KnowledgeGraphData?>

    @GET("knowledge/node/{nodeId}")
    suspend fun knowledgeNode(@Path("nodeId") nodeId: Long): ApiEnvelope<KnowledgeNodeDetail?>

    // ── 读者画像 ──
    @GET("portrait/")
    suspend fun getPortrait(): ApiEnvelope<PortraitData?>

    /**
     * Uses POST with force as a query parameter and no body; force defaults to false.
     */
    @POST("portrait/generate")
    suspend fun generatePortrait(@Query("force") force: Boolean = false): ApiEnvelope<PortraitData?>

    /**
     * Like reportUnreadCount, this returns a string-to-int map, but under the portrait/ path.
     */
    @GET("portrait/insight-unread-count")
    suspend fun insightUnreadCount(): ApiEnvelope<Map<String, Int>>

    /**
     * report_type is dropped when null, so no type filter is sent by default.
     */
    @GET("portrait/insight-reports")
    suspend fun insightReports(
        @Query("report_type") reportType: String? = null,
        @Query("page") page: Int = 1,
        @Query("page_size") pageSize: Int = 20,
    ): ApiEnvelope<PageData<InsightReportItem>>

    @GET("portrait/insight-reports/{id}")
    suspend fun insightReportDetail(@Path("id") id: Long): ApiEnvelope<InsightReportDetail>
}
