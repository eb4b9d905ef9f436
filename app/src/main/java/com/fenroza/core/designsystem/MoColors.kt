/*
 * Defines one set of named colors for the design system and two filled-in instances, one for light
 * and one for dark appearance. Both instances set every field, so code that reads a color by name
 * works whichever palette is chosen, and only the isDark flag tells them apart directly. Each heat
 * list holds five colors in both palettes, so an index that is valid in one is valid in the other.
 */
package com.fenroza.core.designsystem

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * Marked immutable so Compose may treat an unchanged instance as stable and skip recomposing its
 * readers; as a data class, equality compares every field, including both color lists element by
 * element.
 */
@Immutable
data class MoColors(
    val bg: Color, val bgCard: Color, val bgSoft: Color, val bgTabbar: Color,
    val textMain: Color, val textSub: Color, val textLight: Color,
    val border: Color, val borderLight: Color,
    val primary: Color, val primaryLight: Color, val primaryDark: Color,
    val accent: Color, val accentDark: Color, val accentLight: Color, val sealSoft: Color,
    val want: Color, val reading: Color, val done: Color,
    val sealRed: Color, val danger: Color, val gold: Color,
    val white: Color, val scrim: Color,
    val bookmarkWant: Color, val bookmarkReading: Color, val bookmarkDone: Color,
    val sloganText: Color,
    val heatScale: List<Color>,
    val exHeatScale: List<Color>,
    val isDark: Boolean,
)

/**
 * Light palette; its scrim has alpha 0x99 in ARGB, about 60 percent opaque, so content behind an
 * overlay stays partly visible.
 */
val LightMoColors = MoColors(
    bg = Color(0xFFF7F7F4),
    bgCard = Color(0xFFFFFFFF),
    bgSoft = Color(0xFFEFEEE9),
    bgTabbar = Color(0xFFF9F9F6),
    textMain = Color(0xFF1D1C1A),
    textSub = Color(0xFF5C5852),
    textLight = Color(0xFF9B968D),
    border = Color(0xFFE3E1DA),
    borderLight = Color(0xFFEDECE6),
    primary = Color(0xFF8A6F45),
    primaryLight = Color(0xFFA38760),
    primaryDark = Color(0xFF5F4A2E),
    accent = Color(0xFFB08D57),
    accentDark = Color(0xFF6D5638),
    accentLight = Color(0xFFD4A574),
    sealSoft = Color(0xFFF3EDE3),
    want = Color(0xFFB08442),
    reading = Color(0xFF33505C),
    done = Color(0xFF5A7A5F),
    sealRed = Color(0xFF8E2620),
    danger = Color(0xFFC0392B),
    gold = Color(0xFFD9A441),
    white = Color(0xFFFFFFFF),
    scrim = Color(0x99000000),
    bookmarkWant = Color(0xFFA98446),
    bookmarkReading = Color(0xFFB06A3A),
    bookmarkDone = Color(0xFF6B8A6F),
    sloganText = Color(0xFF8A7250),
    heatScale = listOf(
        Color(0xFFF0EDE8), Color(0xFFD4A574), Color(0xFFC0915A),
        Color(0xFFA87842), Color(0xFF8A6234),
    ),
    exHeatScale = listOf(
        Color(0xFFF0F0EE), Color(0xFF8FC97A), Color(0xFF6DB05A),
        Color(0xFF4D8E3E), Color(0xFF3D7030),
    ),
    isDark = false,
)

/**
 * Dark palette; white stays pure white as in the light palette, while the scrim alpha rises to
 * 0xCC, about 80 percent opaque.
 */
val DarkMoColors = MoColors(
    bg = Color(0xFF191A1C),
    bgCard = Color(0xFF232528),
    bgSoft = Color(0xFF2B2D31),
    bgTabbar = Color(0xFF1E2023),
    textMain = Color(0xFFE8E6E1),
    textSub = Color(0xFFA5A19A),
    textLight = Color(0xFF726E67),
    border = Color(0xFF34363B),
    borderLight = Color(0xFF2B2D31),
    primary = Color(0xFFC8AB7E),
    primaryLight = Color(0xFFDCC399),
    primaryDark = Color(0xFFA88F68),
    accent = Color(0xFFD4A574),
    accentDark = Color(0xFF99805C),
    accentLight = Color(0xFFCCAE83),
    sealSoft = Color(0xFF38332C),
    want = Color(0xFFD2A45E),
    reading = Color(0xFF7FA8B8),
    done = Color(0xFF8FB494),
    sealRed = Color(0xFFD6655E),
    danger = Color(0xFFE8685F),
    gold = Color(0xFFE6B45C),
    white = Color(0xFFFFFFFF),
    scrim = Color(0xCC000000),
    bookmarkWant = Color(0xFFD2A45E),
    bookmarkReading = Color(0xFFD08A55),
    bookmarkDone = Color(0xFF8FB494),
    sloganText = Color(0xFFB39A72),
    heatScale = listOf(
        Color(0xFF33302C), Color(0xFFC9A878), Color(0xFFB8955F),
        Color(0xFFA68147), Color(0xFF94703C),
    ),
    exHeatScale = listOf(
        Color(0xFF30332E), Color(0xFF9FD48A), Color(0xFF7DBB68),
        Color(0xFF5D9E4C), Color(0xFF4D853D),
    ),
    isDark = true,
)
