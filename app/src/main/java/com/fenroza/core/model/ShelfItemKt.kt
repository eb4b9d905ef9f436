@file:JvmName("ShelfItemKt")

package com.fenroza.core.model

/** 有阅读时间的优先，按最近阅读时间倒序；时间相同时阅读中优先 */
fun List<ShelfItem>.sortedByRecentRead(): List<ShelfItem> =
    this.sortedWith(
        compareByDescending<ShelfItem> { !it.lastReadTime.isNullOrBlank() }
            .thenByDescending { it.lastReadTime ?: "" }
            .thenBy { if (it.status == ReadStatus.READING) 0 else 1 },
    )
