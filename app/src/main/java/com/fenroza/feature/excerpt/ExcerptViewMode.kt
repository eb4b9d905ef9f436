package com.fenroza.feature.excerpt

/** 摘录的展示方式。 */
enum class ExcerptViewMode(val label: String) { LIST("列表"), BY_BOOK("按书") }
