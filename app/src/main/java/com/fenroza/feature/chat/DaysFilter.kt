/*
 * Date range choices in days; ALL carries 0 rather than a day count.
 */
package com.fenroza.feature.chat

enum class DaysFilter(val days: Int, val label: String) {
    LAST_7(7, "7天内"),
    LAST_30(30, "30天内"),
    ALL(0, "全部")
}
