package com.fenroza.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 分页数据：list 为当前页，total 为总条数，totalPages 为总页数。 */
@Serializable
data class PageData<T>(
    val list: List<T> = emptyList(),
    val total: Int = 0,
    val page: Int = 1,
    @SerialName("total_pages") val totalPages: Int = 0,
)
