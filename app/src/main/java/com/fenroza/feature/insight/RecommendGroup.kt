package com.fenroza.feature.insight

import com.fenroza.core.model.RecommendedBook

/** 一组推荐类型及其书目。 */
data class RecommendGroup(val type: String, val title: String, val books: List<RecommendedBook>)
