/*
 * Maps API status strings to reading states with display labels, falling back to WANT for null or
 * unknown values.
 */
package com.fenroza.core.model

enum class ReadStatus(val apiValue: String, val label: String) {
    WANT("want", "想读"),
    READING("reading", "在读"),
    DONE("done", "已读");

    companion object {
        fun fromApi(value: String?): ReadStatus =
            entries.firstOrNull { it.apiValue == value } ?: WANT
    }
}
