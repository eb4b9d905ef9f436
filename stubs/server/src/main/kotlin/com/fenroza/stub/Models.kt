// Stand-in for the FenroZa app's backend, which can't be had here.
// Wire models: the JSON shapes the app decodes (its core/model classes), key for key.
package com.fenroza.stub

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PageData<T>(
    val list: List<T> = emptyList(), val total: Int = 0, val page: Int = 1,
    @SerialName("page_size") val pageSize: Int = 20, @SerialName("total_pages") val totalPages: Int = 0,
)

@Serializable
data class User(
    val id: Long = 0, val email: String = "", val nickname: String = "", val avatar: String? = null,
    @SerialName("user_uuid") val userUuid: String = "", @SerialName("year_read_target") val yearReadTarget: Int = 12,
    @SerialName("wechat_bound") val wechatBound: Boolean = false,
    @SerialName("create_time") val createTime: String? = null,
)

@Serializable
data class AuthTokens(
    val token: String = "", @SerialName("refresh_token") val refreshToken: String = "", val user: User = User(),
)

@Serializable
data class WereadStatus(val bound: Boolean = false, val nickname: String? = null)

@Serializable
data class WereadModuleResult(
    val ok: Boolean = false, val count: Int = 0, val skipped: Int = 0,
    @SerialName("highlight_count") val highlightCount: Int = 0,
    @SerialName("excerpt_count") val excerptCount: Int = 0, val error: String = "",
)

@Serializable
data class WereadSyncModules(
    val books: WereadModuleResult? = null, val progress: WereadModuleResult? = null,
    val notes: WereadModuleResult? = null, val time: WereadModuleResult? = null,
)

@Serializable
data class WereadSyncStatus(
    val running: Boolean = false, @SerialName("last_sync_time") val lastSyncTime: String? = null,
    @SerialName("started_at") val startedAt: String? = null,
    @SerialName("finished_at") val finishedAt: String? = null, val modules: WereadSyncModules? = null,
)

@Serializable
data class BookInfo(
    val id: Long = 0, val isbn: String? = null, @SerialName("book_name") val bookName: String = "",
    val author: String? = null, val publisher: String? = null,
    @SerialName("publish_date") val publishDate: String? = null, val pages: Int? = null,
    @SerialName("douban_score") val doubanScore: Double? = null,
    @SerialName("cover_path") val coverPath: String? = null, val desc: String? = null,
    @SerialName("author_intro") val authorIntro: String? = null,
    @SerialName("book_tags") val bookTags: List<String> = emptyList(), val source: String? = null,
)

@Serializable
data class SearchResult(val books: List<BookInfo> = emptyList(), val source: String = "")

/** Nested book of shelf items and records: book_tags is one comma-joined string here. */
@Serializable
data class Book(
    val id: Long = 0, @SerialName("book_name") val bookName: String = "", val author: String = "",
    @SerialName("cover_path") val coverPath: String? = null, val publisher: String? = null,
    @SerialName("publish_date") val publishDate: String? = null, val pages: Int? = null,
    @SerialName("douban_score") val doubanScore: Double? = null, val desc: String? = null,
    @SerialName("book_tags") val bookTags: String? = null, val isbn: String? = null,
)

@Serializable
data class ShelfItem(
    val id: Long = 0, @SerialName("book_id") val bookId: Long = 0,
    @SerialName("read_status") val readStatus: String = "want",
    @SerialName("custom_tags") val customTags: List<String> = emptyList(),
    @SerialName("read_progress") val readProgress: Double? = null,
    @SerialName("add_time") val addTime: String? = null,
    @SerialName("last_read_time") val lastReadTime: String? = null,
    @SerialName("current_page") val currentPage: Int = 0, val book: Book = Book(),
)

@Serializable
data class ShelfStats(val want: Int = 0, val reading: Int = 0, val done: Int = 0, val total: Int = 0)

@Serializable
data class ReadRecord(
    val id: Long = 0, @SerialName("user_book_id") val userBookId: Long = 0,
    @SerialName("start_time") val startTime: String? = null, @SerialName("end_time") val endTime: String? = null,
    @SerialName("read_pages") val readPages: Int? = null, val duration: Int = 0, val book: Book? = null,
)

@Serializable
data class DurationStats(
    @SerialName("total_duration") val totalDuration: Int? = null,
    @SerialName("total_pages") val totalPages: Int? = null, @SerialName("books_done") val booksDone: Int? = null,
    @SerialName("books_reading") val booksReading: Int? = null,
    @SerialName("active_days") val activeDays: Int? = null,
    @SerialName("weread_duration") val wereadDuration: Int? = null,
    @SerialName("year_read_count") val yearReadCount: Int? = null,
    @SerialName("year_read_target") val yearReadTarget: Int? = null,
)

@Serializable
data class TrendDay(
    val date: String = "", val duration: Int = 0, @SerialName("local_duration") val localDuration: Int = 0,
    @SerialName("weread_duration") val wereadDuration: Int = 0,
)

@Serializable
data class ExcerptDay(val date: String = "", val count: Int = 0)

@Serializable
data class Excerpt(
    val id: Long = 0, @SerialName("book_id") val bookId: Long = 0, val summary: String = "",
    @SerialName("excerpt_tags") val tags: List<String> = emptyList(),
    @SerialName("page_num") val pageNum: String? = null, @SerialName("create_time") val createTime: String? = null,
    @SerialName("update_time") val updateTime: String? = null, val source: String? = null, val kind: String = "note",
)

@Serializable
data class ExcerptDetail(
    val id: Long = 0, @SerialName("book_id") val bookId: Long = 0, val summary: String = "",
    @SerialName("excerpt_tags") val tags: List<String> = emptyList(),
    @SerialName("page_num") val pageNum: String? = null, @SerialName("create_time") val createTime: String? = null,
    @SerialName("update_time") val updateTime: String? = null, val kind: String = "note",
    val content: String? = null, val reflection: String? = null,
    @SerialName("full_text") val fullText: String? = null,
)

@Serializable
data class ExcerptGroup(
    @SerialName("book_id") val bookId: Long = 0, @SerialName("book_name") val bookName: String? = null,
    val author: String? = null, @SerialName("cover_path") val coverPath: String? = null,
    @SerialName("note_count") val noteCount: Int = 0, @SerialName("highlight_count") val highlightCount: Int = 0,
    @SerialName("linked_note_count") val linkedNoteCount: Int = 0,
    @SerialName("last_time") val lastTime: String? = null,
)

@Serializable
data class ReportItem(
    val id: Long = 0, @SerialName("report_date") val reportDate: String = "", val title: String = "",
    val summary: String = "", @SerialName("conversation_count") val conversationCount: Int = 0,
    @SerialName("book_count") val bookCount: Int = 0, @SerialName("excerpt_count") val excerptCount: Int = 0,
    @SerialName("report_type") val reportType: String = "day", @SerialName("is_read") val isRead: Boolean = false,
    @SerialName("create_time") val createTime: String? = null,
)

@Serializable
data class ReportDetail(
    val id: Long = 0, @SerialName("report_date") val reportDate: String = "", val title: String = "",
    val summary: String = "", @SerialName("conversation_count") val conversationCount: Int = 0,
    @SerialName("book_count") val bookCount: Int = 0, @SerialName("excerpt_count") val excerptCount: Int = 0,
    @SerialName("report_type") val reportType: String = "day", @SerialName("is_read") val isRead: Boolean = false,
    @SerialName("create_time") val createTime: String? = null, val content: String = "",
)

@Serializable
data class InsightReportMeta(
    val title: String? = null, @SerialName("period_start") val periodStart: String? = null,
    @SerialName("period_end") val periodEnd: String? = null,
)

@Serializable
data class InsightReportItem(
    val id: Long = 0, @SerialName("report_type") val reportType: String = "week",
    @SerialName("report_date") val reportDate: String = "",
    @SerialName("report_preview") val reportPreview: String = "",
    @SerialName("suggest_content") val suggestContent: String = "", val metadata: InsightReportMeta? = null,
    @SerialName("is_read") val isRead: Boolean = false, @SerialName("create_time") val createTime: String? = null,
)

@Serializable
data class InsightReportDetail(
    val id: Long = 0, @SerialName("report_type") val reportType: String = "week",
    @SerialName("report_date") val reportDate: String = "",
    @SerialName("report_preview") val reportPreview: String = "",
    @SerialName("report_content") val reportContent: String = "",
    @SerialName("suggest_content") val suggestContent: String = "", val metadata: InsightReportMeta? = null,
    @SerialName("is_read") val isRead: Boolean = false, @SerialName("create_time") val createTime: String? = null,
)

@Serializable
data class EbookInfo(
    val id: Long = 0, @SerialName("book_id") val bookId: Long = 0,
    @SerialName("file_name") val fileName: String = "", @SerialName("file_type") val fileType: String? = null,
    @SerialName("file_size") val fileSize: Long? = null, @SerialName("create_time") val createTime: String? = null,
)

@Serializable
data class ReadingProgress(
    @SerialName("book_id") val bookId: Long = 0, val percentage: Double = 0.0, val cfi: String? = null,
    @SerialName("chapter_title") val chapterTitle: String = "",
    @SerialName("chapter_index") val chapterIndex: Int? = null,
    @SerialName("char_offset") val charOffset: Int? = null,
    @SerialName("update_time") val updateTime: String? = null,
)

@Serializable
data class ChatMessage(
    val id: Long = 0, val role: String = "assistant", val content: String = "",
    @SerialName("create_time") val createTime: String? = null,
)

@Serializable
data class Conversation(
    val id: Long = 0, val title: String = "", @SerialName("chat_type") val chatType: String = "global",
    @SerialName("book_id") val bookId: Long? = null, @SerialName("excerpt_id") val excerptId: Long? = null,
    @SerialName("create_time") val createTime: String? = null,
    @SerialName("update_time") val updateTime: String? = null,
    @SerialName("message_count") val messageCount: Int? = null, val status: String? = null,
    val messages: List<ChatMessage> = emptyList(),
)

/** One server-sent event of chat/stream; only the flags that are true are sent. */
@Serializable
data class ChatStreamChunk(
    val role: String = "assistant", val content: String = "", val done: Boolean = false,
    val reasoning: Boolean = false, @SerialName("reasoning_end") val reasoningEnd: Boolean = false,
    val error: Boolean = false,
)

@Serializable
data class InsightOverview(
    val mindset: String = "", val tags: List<String> = emptyList(), @SerialName("node_count") val nodeCount: Int = 0,
    @SerialName("link_count") val linkCount: Int = 0,
)

@Serializable
data class GraphStats(
    @SerialName("total_nodes") val totalNodes: Int = 0, @SerialName("total_links") val totalLinks: Int = 0,
    @SerialName("book_count") val bookCount: Int = 0, @SerialName("concept_count") val conceptCount: Int = 0,
    @SerialName("insight_count") val insightCount: Int = 0, @SerialName("question_count") val questionCount: Int = 0,
)

@Serializable
data class TopConcept(val name: String = "", val degree: Int = 0, val weight: Double = 0.0, val importance: Double = 0.0)

@Serializable
data class StrengthsGaps(
    val strengths: List<String> = emptyList(), val gaps: List<String> = emptyList(),
    @SerialName("gaps_source") val gapsSource: String = "", val suggestions: List<String> = emptyList(),
)

@Serializable
data class EvolutionItem(val name: String = "", val type: String = "Concept", val summary: String = "")

@Serializable
data class RecentEvolution(
    val period: String = "", @SerialName("new_nodes") val newNodes: Int = 0,
    val insights: List<EvolutionItem> = emptyList(),
)

@Serializable
data class RecommendedBook(
    @SerialName("book_id") val bookId: Long = 0, @SerialName("book_name") val bookName: String = "",
    val author: String = "", @SerialName("cover_url") val coverUrl: String = "",
    @SerialName("domain_tag") val domainTag: String = "",
    @SerialName("recommend_type") val recommendType: String = "gap",
    @SerialName("recommend_reason") val recommendReason: String = "",
)

@Serializable
data class DomainStat(val name: String = "", val count: Int = 0, val percent: Double = 0.0)

@Serializable
data class UnresolvedQuestion(val name: String = "", val summary: String = "")

@Serializable
data class KnowledgeInsight(
    val overview: InsightOverview = InsightOverview(),
    @SerialName("graph_stats") val graphStats: GraphStats = GraphStats(),
    @SerialName("top_concepts") val topConcepts: List<TopConcept> = emptyList(),
    @SerialName("strengths_gaps") val strengthsGaps: StrengthsGaps = StrengthsGaps(),
    @SerialName("recent_evolution") val recentEvolution: RecentEvolution = RecentEvolution(),
    @SerialName("recommended_books") val recommendedBooks: List<RecommendedBook> = emptyList(),
    @SerialName("domain_distribution") val domainDistribution: List<DomainStat> = emptyList(),
    @SerialName("unresolved_questions") val unresolvedQuestions: List<UnresolvedQuestion> = emptyList(),
)

@Serializable
data class KnowledgeNode(
    val id: Long = 0, val name: String = "", val type: String = "Concept", val domains: List<String> = emptyList(),
    val importance: Double = 0.0, val weight: Double = 0.0, val degree: Int = 0, val summary: String = "",
)

@Serializable
data class KnowledgeLink(val source: Long = 0, val target: Long = 0, val type: String = "", val strength: Double = 1.0)

@Serializable
data class KnowledgeGraphData(val nodes: List<KnowledgeNode> = emptyList(), val links: List<KnowledgeLink> = emptyList())

@Serializable
data class KnowledgeLinkedNode(
    val id: Long = 0, val name: String = "", val type: String = "Concept", val relation: String = "",
    val strength: Double = 0.5,
)

@Serializable
data class KnowledgeNodeDetail(
    val id: Long = 0, val name: String = "", val type: String = "Concept", val domains: List<String> = emptyList(),
    val importance: Double = 0.0, val summary: String = "", @SerialName("source_path") val sourcePath: String = "",
    @SerialName("linked_nodes") val linkedNodes: List<KnowledgeLinkedNode> = emptyList(),
    @SerialName("created_time") val createdTime: String = "",
    @SerialName("updated_time") val updatedTime: String = "",
)

@Serializable
data class HabitFeature(
    @SerialName("excerpt_count") val excerptCount: Int = 0,
    @SerialName("conversation_count") val conversationCount: Int = 0,
    @SerialName("read_record_count") val readRecordCount: Int = 0,
    @SerialName("total_read_minutes") val totalReadMinutes: Int = 0,
    @SerialName("total_read_pages") val totalReadPages: Int = 0,
    @SerialName("excerpt_frequency") val excerptFrequency: String = "",
    @SerialName("dialogue_frequency") val dialogueFrequency: String = "",
    @SerialName("thought_count") val thoughtCount: Int = 0,
    @SerialName("highlight_count") val highlightCount: Int = 0,
    @SerialName("reflection_depth") val reflectionDepth: String = "",
    @SerialName("reading_persistence") val readingPersistence: String = "",
    @SerialName("preferred_depth") val preferredDepth: String = "",
)

@Serializable
data class GrowthTimelineItem(
    val date: String = "", val version: Int = 0, val trigger: String = "",
    @SerialName("trigger_label") val triggerLabel: String = "", val label: String = "",
    val changes: List<String> = emptyList(), val fields: List<String> = emptyList(),
    @SerialName("reader_type") val readerType: String = "", val summary: String = "",
)

@Serializable
data class GrowthTrend(val timeline: List<GrowthTimelineItem> = emptyList())

@Serializable
data class PortraitData(
    @SerialName("portrait_summary") val portraitSummary: String = "",
    @SerialName("reader_type") val readerType: String = "",
    @SerialName("topic_weight") val topicWeight: Map<String, Double> = emptyMap(),
    @SerialName("emotion_tags") val emotionTags: Map<String, Double> = emptyMap(),
    @SerialName("think_style") val thinkStyle: String = "",
    @SerialName("think_focus") val thinkFocus: List<String> = emptyList(),
    @SerialName("cognitive_gaps") val cognitiveGaps: List<String> = emptyList(),
    @SerialName("habit_feature") val habitFeature: HabitFeature = HabitFeature(),
    @SerialName("growth_trend") val growthTrend: GrowthTrend = GrowthTrend(),
    @SerialName("top_domains") val topDomains: List<String> = emptyList(),
    @SerialName("top_confusions") val topConfusions: List<String> = emptyList(), val version: Int = 0,
    @SerialName("change_note") val changeNote: List<String> = emptyList(),
    @SerialName("last_trigger") val lastTrigger: String = "", @SerialName("update_time") val updateTime: String = "",
)
