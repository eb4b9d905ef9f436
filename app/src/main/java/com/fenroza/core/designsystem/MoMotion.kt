/*
 * Motion constants for section entry rise, duration and capped stagger, plus tab-switch duration
 * and scale.
 */
package com.fenroza.core.designsystem

/** 统一动效参数。 */
object MoMotion {
    const val SECTION_RISE_DP = 16
    const val SECTION_ENTER_MS = 280
    const val SECTION_STAGGER_MS = 45
    const val SECTION_STAGGER_MAX = 6   // 错峰的最大项数
    const val TAB_SWITCH_MS = 260
    const val TAB_SWITCH_SCALE = 0.96f
}
