package com.fenroza.core.model

import kotlinx.serialization.Serializable

/** 摘录热力图的一天：日期（yyyy-MM-dd）与当天条数。 */
@Serializable
data class ExcerptDay(
    val date: String = "",
    val count: Int = 0,
)
