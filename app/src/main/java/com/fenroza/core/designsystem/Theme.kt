/*
 * Sets up the app theme by choosing the light or dark MoColors palette and mapping it onto a
 * Material 3 ColorScheme. The palette travels through LocalMoColors for custom styling, while
 * MaterialTheme receives the scheme. Custom and Material components therefore read matching colors
 * from one switch.
 */
package com.fenroza.core.designsystem

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/** 承载当前明/暗色板的 CompositionLocal(默认亮,由 [FenroZaTheme] 按系统切换注入)。 */
val LocalMoColors = staticCompositionLocalOf { LightMoColors }

// M3 ColorScheme 的 onSurfaceVariant 角色用 textSub。明暗两套按"同一语义角色"映射。
private fun MoColors.toLightScheme(): ColorScheme = lightColorScheme(
    primary = primary,             onPrimary = white,
    primaryContainer = sealSoft,   onPrimaryContainer = primaryDark,
    secondary = accent,            onSecondary = white,
    secondaryContainer = sealSoft, onSecondaryContainer = accentDark,
    background = bg,               onBackground = textMain,
    surface = bgCard,              onSurface = textMain,
    surfaceVariant = bgSoft,       onSurfaceVariant = textSub,
    error = danger,                onError = white,
    outline = border,
    outlineVariant = borderLight,
    scrim = scrim,
)

/**
 * Unlike the light mapping, the on-colors and containers here are fixed literals rather than
 * palette fields, and the on-container roles use the light variants.
 */
private fun MoColors.toDarkScheme(): ColorScheme = darkColorScheme(
    primary = primary,             onPrimary = Color(0xFF2A2018),
    primaryContainer = Color(0xFF3A3127), onPrimaryContainer = primaryLight,
    secondary = accent,            onSecondary = Color(0xFF2A2018),
    secondaryContainer = Color(0xFF3A3127), onSecondaryContainer = accentLight,
    background = bg,               onBackground = textMain,
    surface = bgCard,              onSurface = textMain,
    surfaceVariant = bgSoft,       onSurfaceVariant = textSub,
    error = danger,                onError = Color(0xFF2A1010),
    outline = border,
    outlineVariant = borderLight,
    scrim = scrim,
)

/**
 * 应用级主题包装:
 * - 跟随系统选亮/暗色板,经 [LocalMoColors] 提供 [MoTheme.colors] 给所有 UI 取色;
 * - 同时把对应 ColorScheme 传给 [MaterialTheme],让 M3 组件按语义角色着色。
 */
@Composable
fun FenroZaTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // darkTheme defaults to the system setting, so callers pass it only to force a mode.
    val colors = if (darkTheme) DarkMoColors else LightMoColors
    // The scheme is rebuilt on each recomposition, and both branches read the palette chosen
    // above.
    val scheme = if (darkTheme) colors.toDarkScheme() else colors.toLightScheme()
    // Content sees both the palette and its matching scheme. Because the local is static, a
    // palette switch recomposes the whole subtree.
    CompositionLocalProvider(LocalMoColors provides colors) {
        MaterialTheme(colorScheme = scheme, content = content)
    }
}
