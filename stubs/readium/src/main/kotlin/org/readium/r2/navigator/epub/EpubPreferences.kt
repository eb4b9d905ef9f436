/*
 * Stand-in for Readium (org.readium.r2.*), which the package registry here doesn't serve; it holds
 * only the members the app calls. A submitted set of navigator preferences; a null field means the
 * navigator's default (light theme, font size 1.0, the font's own line height).
 */
package org.readium.r2.navigator.epub

import org.readium.r2.navigator.preferences.Theme

data class EpubPreferences(
    val theme: Theme? = null,
    /** Ratio of the default font size: 1.0 is 100%. */
    val fontSize: Double? = null,
    /** Multiple of the font's line height. */
    val lineHeight: Double? = null,
)
