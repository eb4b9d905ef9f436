/*
 * Holds one colored arc's start angle and sweep, with data-class equality and copy.
 */
package com.fenroza.feature.insight

import androidx.compose.ui.graphics.Color

internal data class DonutSegment(val startAngle: Float, val sweepAngle: Float, val color: Color)
