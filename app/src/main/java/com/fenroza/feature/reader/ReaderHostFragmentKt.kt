/*
 * Maps each app reader theme to the Readium theme the navigator renders.
 */
package com.fenroza.feature.reader

import org.readium.r2.navigator.preferences.Theme

internal fun ReaderTheme.toReadiumTheme(): Theme = when (this) {
    ReaderTheme.PAPER -> Theme.SEPIA
    ReaderTheme.EYE_CARE -> Theme.LIGHT
    ReaderTheme.NIGHT -> Theme.DARK
}
