/*
 * Shared corner radius tokens in dp, from small up to pill.
 */
package com.fenroza.core.designsystem

import androidx.compose.ui.unit.dp

object MoRadius {
    val sm = 6.dp
    val card = 12.dp
    val lg = 20.dp
    val pill = 22.dp
    val seal = 8.dp
}
