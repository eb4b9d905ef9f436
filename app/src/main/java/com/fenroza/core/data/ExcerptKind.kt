/*
 * Pairs each excerpt filter with its API value and label; ALL has a null API value.
 */
package com.fenroza.core.data

/** 摘录类型筛选。 */
enum class ExcerptKind(val apiValue: String?, val label: String) {
    ALL(null, "全部"),
    NOTE("note", "想法"),
    HIGHLIGHT("highlight", "划线"),
}
