/*
 * Reader color schemes, each pairing a display label with ARGB background and text colors.
 */
package com.fenroza.feature.reader

enum class ReaderTheme(val label: String, val background: Long, val textColor: Long) {
    PAPER("纸黄", 0xFFF7F0E3, 0xFF3D3027),
    EYE_CARE("护眼", 0xFFCFE6D2, 0xFF2E4035),
    NIGHT("夜间", 0xFF282828, 0xFFC9C3B7),
}
