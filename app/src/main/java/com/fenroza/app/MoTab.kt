/*
 * Defines the five main navigation tabs, each pairing a Chinese label with a filled Material icon.
 * Declaration order fixes each tab's ordinal and its position in entries.
 */
package com.fenroza.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Book
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Insights
import androidx.compose.ui.graphics.vector.ImageVector

/** 主导航 5 个 Tab。 */
enum class MoTab(val label: String, val icon: ImageVector) {
    EXCERPTS("摘抄", Icons.Filled.Edit),
    SHELF("书架", Icons.Filled.Book),
    HOME("首页", Icons.Filled.Home),
    DISCOVER("发现", Icons.Filled.Explore),
    STATS("统计", Icons.Filled.Insights),
}
