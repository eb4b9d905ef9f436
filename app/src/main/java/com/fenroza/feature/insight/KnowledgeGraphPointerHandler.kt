/*
 * Turns raw touches on the graph canvas into node drags, view pans, pinch zooms and node taps.
 * Each gesture starts with a hit test against the current simulation. If a node is hit, it is
 * pinned and moved in graph coordinates while the simulation is reheated. Otherwise, one-finger
 * motion shifts the shared pan offsets. Every change is written into the Compose states passed in,
 * and the frame and epoch counters are bumped so that drawing and the simulation can react.
 */
package com.fenroza.feature.insight

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

class KnowledgeGraphPointerHandler(
    private val viewModel: KnowledgeGraphViewModel,
    private val simState: MutableState<GraphSimulation?>,
    private val zoomState: MutableFloatState,
    private val panXState: MutableFloatState,
    private val panYState: MutableFloatState,
    private val canvasSizeState: MutableState<IntSize>,
    private val viewTouchedState: MutableState<Boolean>,
    private val frameTickState: MutableIntState,
    private val simEpochState: MutableIntState
) {
    // One finger drags a node or pans the view, two fingers zoom, a tap without movement opens a node.
    suspend operator fun invoke(scope: PointerInputScope) {
        with(scope) {
            // The tolerance is converted to pixels once per pointer-input scope and passed to both
            // hit tests.
            val tapTolerance = GraphSimulation.TAP_TOLERANCE.dp.toPx()
            awaitEachGesture {
                val down = awaitFirstDown(requireUnconsumed = false)
                // Without a simulation there is nothing to hit or drag, so the rest of this
                // gesture is skipped.
                val sim = simState.value ?: return@awaitEachGesture
                var dragged: GraphPoint? = hitTest(
                    sim,
                    down.position,
                    zoomState.floatValue,
                    panXState.floatValue,
                    panYState.floatValue,
                    canvasSizeState.value,
                    tapTolerance
                )
                // Pinning the hit node stops the simulation from moving it while the finger holds
                // it; it is unpinned after the loop.
                dragged?.fixed = true
                var last: Offset = down.position
                var moved = false
                var prevSpan = 0f
                var pinching = false
                while (true) {
                    val event = awaitPointerEvent()
                    val pressed = event.changes.filter { it.pressed }
                    if (pressed.size >= 2) {
                        // Zoom scales by the ratio of finger spans, so going from 100 px to 150 px
                        // apart turns zoom 1.0 into 1.5, clamped to 0.4 through 3.
                        val span = (pressed[0].position - pressed[1].position).getDistance()
                        // The first two-finger event only records a baseline span, so the ratio
                        // never divides by zero.
                        if (prevSpan > 0f) {
                            zoomState.floatValue = (zoomState.floatValue * span / prevSpan).coerceIn(0.4f, 3f)
                            viewTouchedState.value = true
                            frameTickState.intValue = frameTickState.intValue + 1
                        }
                        prevSpan = span
                        // Once set, this flag never resets, so one-finger moves are ignored until
                        // every finger lifts.
                        pinching = true
                        // The node pinned at the down event is released before it is forgotten.
                        dragged?.fixed = false
                        dragged = null
                    } else if (pressed.size == 1) {
                        val pos = pressed[0].position
                        if (!pinching) {
                            // Motion must pass 5 dp from the down point before dragging or panning
                            // starts, so small jitter still counts as a tap.
                            if (!moved && (pos - down.position).getDistance() > 5.dp.toPx()) moved = true
                            if (moved) {
                                val d = dragged
                                if (d != null) {
                                    val c = canvasSizeState.value
                                    val cx = c.width.toFloat()
                                    val cy = c.height.toFloat()
                                    // This inverts screen = centre + pan + graph * zoom; with
                                    // canvas width 800, pan 0 and zoom 2, a finger at x 600 gives
                                    // graph x 100.
                                    d.x = ((pos.x - cx / 2f - panXState.floatValue) / zoomState.floatValue).toDouble()
                                    d.y = ((pos.y - cy / 2f - panYState.floatValue) / zoomState.floatValue).toDouble()
                                    sim.reheat()
                                    simEpochState.intValue = simEpochState.intValue + 1
                                } else {
                                    // The pan adds the screen-pixel delta since the previous event
                                    // and is not scaled by zoom.
                                    panXState.floatValue = panXState.floatValue + (pos.x - last.x)
                                    panYState.floatValue = panYState.floatValue + (pos.y - last.y)
                                    viewTouchedState.value = true
                                }
                                frameTickState.intValue = frameTickState.intValue + 1
                            }
                        }
                        // last also updates before the threshold is passed, so the first pan step
                        // does not jump by the whole pre-threshold distance.
                        last = pos
                    } else {
                        // The gesture ends when no finger is pressed any more.
                        break
                    }
                }
                dragged?.fixed = false
                // A final reheat lets the released node settle back into the layout.
                if (dragged != null) {
                    sim.reheat()
                    simEpochState.intValue = simEpochState.intValue + 1
                }
                // Only a gesture with no threshold-passing motion and no pinch counts as a tap,
                // and it opens whichever node lies under the down position.
                if (!moved && !pinching) {
                    hitTest(
                        sim,
                        down.position,
                        zoomState.floatValue,
                        panXState.floatValue,
                        panYState.floatValue,
                        canvasSizeState.value,
                        tapTolerance
                    )?.let { viewModel.openNode(it.node.id) }
                }
            }
        }
    }
}
