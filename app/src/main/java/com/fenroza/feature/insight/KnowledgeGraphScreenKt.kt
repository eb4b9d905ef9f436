/*
 * Converts between screen pixels and the graph's world coordinates, using the same mapping
 * throughout: screen equals world times zoom, plus canvas center, plus pan. hitTest inverts that
 * mapping to find a tapped point, and fitTransform and focusTransform produce the (zoom, panX,
 * panY) triple it relies on. All three size nodes through nodeRadiusWorld, so hit areas and
 * padding follow node importance.
 */
package com.fenroza.feature.insight

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize

// Hit-testing of graph points, the fit and focus transforms that place the graph on screen,
// and small state-setter helpers used by the graph UI.

// Maps the screen position into world coordinates and returns the closest point whose
// radius (plus tolerance) contains it.
internal fun hitTest(
    sim: GraphSimulation,
    pos: Offset,
    zoom: Float,
    panX: Float,
    panY: Float,
    canvasSize: IntSize,
    tolerance: Float
): GraphPoint? {
    if (canvasSize.width == 0) return null
    // Undoes the pan, then the zoom, to get world coordinates.
    val worldX = (pos.x - canvasSize.width / 2f - panX) / zoom
    val worldY = (pos.y - canvasSize.height / 2f - panY) / zoom
    // Tolerance is in pixels, so it is converted to world units; for example, 12 px at zoom 2 adds
    // 6 world units.
    val screenTol = tolerance / zoom
    var best: GraphPoint? = null
    var bestDist = Float.MAX_VALUE
    for (p in sim.points) {
        val dx = p.x.toFloat() - worldX
        val dy = p.y.toFloat() - worldY
        val d2 = dx * dx + dy * dy
        val r = nodeRadiusWorld(p) + screenTol
        // Squared distances avoid a square root, and the strict comparison keeps the earlier point
        // on ties.
        if (d2 < r * r && d2 < bestDist) { bestDist = d2; best = p }
    }
    return best
}

/**
 * Importance is clamped to 0..1, giving 5 to 12 world units; 0.5 gives 8.5.
 */
private fun nodeRadiusWorld(p: GraphPoint): Float =
    5f + (p.node.importance.coerceIn(0.0, 1.0)).toFloat() * 7f

/**
 * Never below 2 pixels, so nodes stay visible when zoomed far out.
 */
internal fun visualRadius(p: GraphPoint, zoom: Float): Float =
    kotlin.math.max(2f, nodeRadiusWorld(p) * zoom)

internal fun fitTransform(points: List<GraphPoint>, w: Int, h: Int): Triple<Float, Float, Float> {
    // Falls back to the identity transform when there is nothing to fit.
    if (points.isEmpty() || w <= 0 || h <= 0) return Triple(1f, 0f, 0f)
    var minX = Float.MAX_VALUE; var minY = Float.MAX_VALUE
    var maxX = -Float.MAX_VALUE; var maxY = -Float.MAX_VALUE
    for (p in points) {
        val r = nodeRadiusWorld(p) + 12f
        minX = minOf(minX, p.x.toFloat() - r); minY = minOf(minY, p.y.toFloat() - r)
        maxX = maxOf(maxX, p.x.toFloat() + r); maxY = maxOf(maxY, p.y.toFloat() + r)
    }
    val bw = maxOf(1f, maxX - minX); val bh = maxOf(1f, maxY - minY)
    // Reserves 24 px across and 150 px down, never below 40. A 800x400 box on 1080x1920 gives
    // min(1056/800, 1770/400) = 1.32.
    val uw = maxOf(40f, w - 24f); val uh = maxOf(40f, h - 150f)
    val s = minOf(uw / bw, uh / bh).coerceIn(0.05f, 2f)
    // The pan moves the box center to the canvas center.
    return Triple(s, -((minX + maxX) / 2f) * s, -((minY + maxY) / 2f) * s)
}

// Centers and zooms on the most important, best connected points.
internal fun focusTransform(points: List<GraphPoint>, canvasSize: IntSize): Triple<Float, Float, Float> {
    if (points.isEmpty() || canvasSize.width == 0) return Triple(1f, 0f, 0f)
    // Importance counts double, and degree is capped at 10, so it adds at most 1.
    val hubs = points.sortedByDescending { it.node.importance * 2.0 + minOf(it.node.degree, 10) * 0.1 }
    // Takes a quarter of the points, clamped to 8..40; 100 points gives 25.
    val count = maxOf(8, minOf(40, (points.size * 0.25).toInt()))
    val sample = hubs.take(count)
    var sumX = 0.0; var sumY = 0.0
    var minX = Float.MAX_VALUE; var minY = Float.MAX_VALUE
    var maxX = -Float.MAX_VALUE; var maxY = -Float.MAX_VALUE
    for (p in sample) {
        sumX += p.x; sumY += p.y
        minX = minOf(minX, p.x.toFloat()); minY = minOf(minY, p.y.toFloat())
        maxX = maxOf(maxX, p.x.toFloat()); maxY = maxOf(maxY, p.y.toFloat())
    }
    val cx = (sumX / sample.size).toFloat(); val cy = (sumY / sample.size).toFloat()
    val bw = maxOf(1f, maxX - minX); val bh = maxOf(1f, maxY - minY)
    val uw = canvasSize.width - 80f; val uh = canvasSize.height - 160f
    // The zoom floor of 0.9 keeps focusing from zooming far out.
    val s = minOf(uw / bw, uh / bh).coerceIn(0.9f, 2.2f)
    return Triple(s, -cx * s, -cy * s)
}

private fun readUiState(state: State<KnowledgeGraphUiState>): KnowledgeGraphUiState = state.value
/**
 * These setters write Compose state holders, so the UI recomposes on each change.
 */
private fun setQueryText(state: MutableState<String>, value: String) { state.value = value }
private fun setSimulation(state: MutableState<GraphSimulation>, value: GraphSimulation) { state.value = value }
private fun setZoom(state: MutableFloatState, value: Float) { state.floatValue = value }
private fun setPanX(state: MutableFloatState, value: Float) { state.floatValue = value }
private fun setPanY(state: MutableFloatState, value: Float) { state.floatValue = value }
private fun setSelectedIndex(state: MutableIntState, value: Int) { state.intValue = value }
private fun setFocusIndex(state: MutableIntState, value: Int) { state.intValue = value }
