package com.fenroza.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// 本地读书笔记（摘录）
//
// summary 可为空串。
// kind 默认为 "note"。
@Serializable
data class Excerpt(
    val id: Long = 0,
    @SerialName("book_id") val bookId: Long = 0,
    val summary: String = "",
    @SerialName("excerpt_tags") val tags: List<String> = emptyList(),
    @SerialName("page_num") val pageNum: String? = null,
    @SerialName("vault_file_path") val vaultFilePath: String? = null,
    @SerialName("excerpt_index") val excerptIndex: Int? = null,
    @SerialName("create_time") val createTime: String? = null,
    @SerialName("update_time") val updateTime: String? = null,
    val source: String? = null,
    @SerialName("weread_ref_id") val wereadRefId: String? = null,
    val kind: String = "note",
    @SerialName("anchor_text") val anchorText: String? = null,
    @SerialName("anchor_ref_id") val anchorRefId: String? = null,
    @SerialName("anchor_chapter") val anchorChapter: String? = null,
    @SerialName("anchor_match") val anchorMatch: String? = null,
)
