/*
 * Bundles an icon, title, description and a from/to color pair for one card of the discover screen.
 */
package com.fenroza.feature.discover

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal data class FeatureCard(
    val icon: ImageVector,
    val title: String,
    val desc: String,
    val from: Color,
    val to: Color,
)
