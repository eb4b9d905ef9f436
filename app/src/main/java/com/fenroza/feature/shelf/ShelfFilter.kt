/*
 * Defines the shelf filter choices, each with a stored key and a display label.
 */
package com.fenroza.feature.shelf

/** 书架筛选维度。 */
enum class ShelfFilter(val key: String, val label: String) {
    ALL("all", "全部"),
    WANT("want", "想读"),
    READING("reading", "在读"),
    DONE("done", "已读");

    companion object {
        /**
         * Any key matching no entry yields ALL.
         */
        fun fromKey(key: String): ShelfFilter =
            entries.firstOrNull { it.key == key } ?: ALL
    }
}
