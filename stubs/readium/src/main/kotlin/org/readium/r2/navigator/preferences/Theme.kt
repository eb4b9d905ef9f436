/*
 * Stand-in for Readium (org.readium.r2.*), which the package registry here doesn't serve; it holds
 * only the members the app calls. The navigator paints its page with a theme's colours (ARGB).
 */
package org.readium.r2.navigator.preferences

enum class Theme(internal val contentColor: Int, internal val backgroundColor: Int) {
    LIGHT(0xFF121212.toInt(), 0xFFFFFFFF.toInt()),
    DARK(0xFFFEFEFE.toInt(), 0xFF000000.toInt()),
    SEPIA(0xFF121212.toInt(), 0xFFFAF4E8.toInt()),
}
