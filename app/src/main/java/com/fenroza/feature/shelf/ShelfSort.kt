/*
 * Pairs each sort order with its API value and display label.
 */
package com.fenroza.feature.shelf

/** 排序方式。 */
enum class ShelfSort(val apiValue: String, val label: String) {
    ADD_TIME("add_time", "最新加入"),
    LAST_READ("last_read_time", "最近阅读")
}
