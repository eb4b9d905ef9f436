/*
 * Spacing scale in dp, stepping from xs at 4 up to xxl at 32.
 */
package com.fenroza.core.designsystem

import androidx.compose.ui.unit.dp

object MoSpace {
    val xs = 4.dp
    val sm = 8.dp
    val md = 12.dp
    val lg = 16.dp
    val xl = 24.dp
    val xxl = 32.dp
}
