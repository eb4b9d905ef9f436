package com.fenroza.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 按书分组的书摘 / 笔记数量。 */
@Serializable
data class ExcerptGroup(
    @SerialName("book_id") val bookId: Long = 0L,
    @SerialName("book_name") val bookName: String? = null,
    val author: String? = null,
    @SerialName("cover_path") val coverPath: String? = null,
    @SerialName("note_count") val noteCount: Int = 0,
    @SerialName("highlight_count") val highlightCount: Int = 0,
    /**
     * 关联原文的笔记数。
     * 数据中缺少该字段时解码为 0（默认值兜底）。
     */
    @SerialName("linked_note_count") val linkedNoteCount: Int = 0,
    /**
     * 该组最近一条记录的时间（字符串）。
     */
    @SerialName("last_time") val lastTime: String? = null,
)
