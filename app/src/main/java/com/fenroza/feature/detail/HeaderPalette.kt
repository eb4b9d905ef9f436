package com.fenroza.feature.detail

import androidx.compose.ui.graphics.Color

/**
 * Colour set used by the detail screen header.
 */
private data class HeaderPalette(
    val hasArt: Boolean,
    val primaryText: Color,
    val secondaryText: Color,
    val accent: Color,
    val chipBg: Color,
    val panelBg: Color,
    val controlBg: Color,
    val ringTrack: Color,
    val danger: Color,
    val icon: Color,
)
