/*
 * Composable accessor returning whichever palette LocalMoColors currently provides.
 */
package com.fenroza.core.designsystem

import androidx.compose.runtime.Composable

/** 取当前主题色的入口:MoTheme.colors.xxx(随明暗自动取对应色板)。 */
object MoTheme {
    val colors: MoColors
        @Composable get() = LocalMoColors.current
}
