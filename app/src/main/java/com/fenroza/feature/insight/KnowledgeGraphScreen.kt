/*
 * Shows a zoomable, pannable force-directed knowledge graph that the view model loads, with type
 * filter chips, a node detail panel and a short-lived toast. Each new graph builds a
 * GraphSimulation. One effect then steps that simulation once per frame until its alpha reaches
 * zero. A counter, frameTick, is bumped after each step or view change so the Canvas redraws,
 * because changes inside the simulation are not Compose state. The zoom, panX and panY state holds
 * the view transform. Automatic fitting sets it until the user pinches, drags or taps a tool,
 * after which viewTouched stops further auto-fits.
 */
package com.fenroza.feature.insight

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.fenroza.core.designsystem.EmptyState
import com.fenroza.core.designsystem.MoTheme
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The chips render in this order, and each key is compared with uiState.filterType to mark the
 * selected chip; the empty key is the unfiltered choice and gets no colour dot.
 */
private val GraphFilters = listOf(
    GraphFilter("", "全部"),
    GraphFilter("Book", "书籍"),
    GraphFilter("Concept", "概念"),
    GraphFilter("Question", "疑问"),
    GraphFilter("Insight", "感悟"),
)

@Composable
fun KnowledgeGraphScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: KnowledgeGraphViewModel = hiltViewModel(),
) {
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    var toast by remember { mutableStateOf("") }

    // The toast flow is collected only while the lifecycle is at least STARTED, so messages sent
    // while the screen is stopped are not shown.
    LaunchedEffect(viewModel) {
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            viewModel.toast.collect { toast = it }
        }
    }
    // Clearing resets the key to blank, so the relaunched effect does nothing; re-sending the same
    // text while it is visible is an equal state write and does not restart the 2.5 s timer.
    LaunchedEffect(toast) {
        if (toast.isNotBlank()) {
            delay(2500)
            toast = ""
        }
    }

    val colors = MoTheme.colors
    val textMeasurer = rememberTextMeasurer()
    // Stays zero until the Canvas is first measured, so every fit below checks width > 0 before
    // using it.
    var canvasSize by remember { mutableStateOf(IntSize.Zero) }

    // ── 视图变换（缩放/平移）──
    var zoom by remember { mutableFloatStateOf(1f) }
    var panX by remember { mutableFloatStateOf(0f) }
    var panY by remember { mutableFloatStateOf(0f) }
    // 每帧递增以驱动 Canvas 重绘
    var frameTick by remember { mutableIntStateOf(0) }
    // 用户是否主动操作过视图（缩放/拖动/点击聚焦）——是则不再自动全览
    var viewTouched by remember { mutableStateOf(false) }
    // 力导向模拟（每次数据变化重建）
    var simulation by remember { mutableStateOf<GraphSimulation?>(null) }
    // 重排计数，变化时重启力仿真循环
    var layoutKey by remember { mutableIntStateOf(0) }
    // 首次自动全览（数据到位且画布测得尺寸时触发一次）
    var fittedOnce by remember { mutableStateOf(false) }

    // The Triple order is (zoom, panX, panY), matching what fitTransform and focusTransform
    // return.
    fun applyView(t: Triple<Float, Float, Float>) {
        zoom = t.first
        panX = t.second
        panY = t.third
    }

    // 数据到位 → 重建模拟
    val graph = uiState.graph
    // A new graph replaces the simulation and resets the view, so auto-fit is allowed again;
    // fittedOnce is not reset here, so the one-shot fit below happens once per screen lifetime.
    LaunchedEffect(graph) {
        if (graph != null) {
            simulation = GraphSimulation(graph).also { it.scatterIntoClusters() }
            zoom = 1f; panX = 0f; panY = 0f
            viewTouched = false
        }
    }
    val sim = simulation

    // 力仿真循环：模拟或重排计数变化时重启，alpha 归零后停止
    LaunchedEffect(sim, layoutKey) {
        val s = sim ?: return@LaunchedEffect
        var steps = 0
        while (s.alpha > 0.0) {
            // Waiting for the next frame limits the loop to two simulation steps per frame instead
            // of spinning the coroutine.
            withFrameNanos { }
            s.tick(2)
            steps++
            // 用户未操作视图时每 8 步自动全览一次
            if (!viewTouched && canvasSize.width > 0 && steps % 8 == 0) {
                val fit = fitTransform(s.points, canvasSize.width, canvasSize.height)
                zoom = fit.first; panX = fit.second; panY = fit.third
            }
            // Needed because the Canvas cannot observe the moved points; without it the graph
            // would only redraw on gestures.
            frameTick++
        }
        // 收敛后再全览一次
        if (!viewTouched && canvasSize.width > 0) {
            val fit = fitTransform(s.points, canvasSize.width, canvasSize.height)
            zoom = fit.first; panX = fit.second; panY = fit.third
        }
    }

    // 首次自动全览：画布测得尺寸时一次性居中
    LaunchedEffect(sim, canvasSize) {
        val s = sim ?: return@LaunchedEffect
        if (!fittedOnce && canvasSize.width > 0) {
            val fit = fitTransform(s.points, canvasSize.width, canvasSize.height)
            zoom = fit.first; panX = fit.second; panY = fit.third
            fittedOnce = true
            frameTick++
        }
    }

    Box(modifier = modifier.fillMaxSize().background(colors.bg)) {
        Column(modifier = Modifier.fillMaxSize()) {
            // Header：字号 16/500
            Row(
                modifier = Modifier.fillMaxWidth().padding(start = 8.dp, top = 8.dp, end = 16.dp, bottom = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(modifier = Modifier.size(40.dp).clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onBack),
                    contentAlignment = Alignment.Center) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", Modifier.size(20.dp), tint = colors.textMain)
                }
                Text("知识图谱", color = colors.textMain, fontSize = 16.sp, fontWeight = FontWeight.Medium)
            }

            when {
                uiState.isLoading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(modifier = Modifier.size(30.dp), color = colors.primary, strokeWidth = 2.dp)
                }
                // A loaded graph with no nodes still gets a simulation above, but only this empty
                // state is shown.
                uiState.graph == null || uiState.graph!!.nodes.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    EmptyState("知识星图尚未点亮", "多读书、多摘抄，节点会自动连接成网")
                }
                else -> {
                    // 关系网画布
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                        Canvas(
                            modifier = Modifier.fillMaxSize()
                                .onSizeChanged { canvasSize = it }
                                .pointerInput(Unit) {
                                    // The tap and transform detectors run side by side in separate
                                    // coroutines, because each one suspends for its own gestures.
                                    coroutineScope {
                                        launch {
                                            detectTapGestures { offset ->
                                                val s = simulation ?: return@detectTapGestures
                                                // The current transform and density are passed so
                                                // the screen tap can be mapped back to a node; a
                                                // null result means the tap missed every node and
                                                // nothing opens.
                                                val hit = hitTest(s, offset, zoom, panX, panY, canvasSize, density)
                                                if (hit != null) viewModel.openNode(hit.id)
                                            }
                                        }
                                        launch {
                                            detectTransformGestures { _, pan, gestureZoom, _ ->
                                                viewTouched = true
                                                // gestureZoom is a per-event factor, so the zoom
                                                // compounds: two events of 1.1 take zoom from 1.0 to
                                                // 1.21. Pan is added in screen pixels, and the
                                                // centroid and rotation arguments are ignored.
                                                zoom *= gestureZoom
                                                panX += pan.x
                                                panY += pan.y
                                                frameTick++
                                            }
                                        }
                                    }
                                },
                        ) {
                            if (sim != null) {
                                // frameTick is read inside the draw block, so every increment
                                // invalidates the drawing even after the simulation has stopped.
                                drawGraph(sim, textMeasurer, colors, frameTick, zoom, panX, panY, uiState)
                            }
                        }

                        // 筛选 chips（左上）
                        Row(
                            modifier = Modifier.align(Alignment.TopStart).padding(start = 10.dp, top = 8.dp),
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            GraphFilters.forEach { f ->
                                val selected = uiState.filterType == f.key
                                Row(
                                    modifier = Modifier
                                        .clip(RoundedCornerShape(14.dp))
                                        .background(if (selected) colors.primary else colors.bgCard)
                                        .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { viewModel.setFilter(f.key) }
                                        .padding(horizontal = 9.dp, vertical = 4.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                                ) {
                                    if (f.key.isNotEmpty()) {
                                        Box(Modifier.size(6.dp).clip(CircleShape).background(nodeColor(f.key)))
                                    }
                                    Text(f.label, fontSize = 11.sp, color = if (selected) Color.White else colors.textSub)
                                }
                            }
                        }

                        // 浮动工具（右下）：聚焦/全览/重排
                        Row(
                            modifier = Modifier.align(Alignment.BottomEnd).padding(end = 16.dp, bottom = 24.dp),
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // 聚焦
                            ToolButton("聚焦") {
                                // Marking the view as touched keeps the convergence loop from
                                // overriding the focused view on its next eighth step.
                                viewTouched = true
                                simulation?.let { s ->
                                    applyView(focusTransform(s.points, canvasSize))
                                }
                                frameTick++
                            }
                            // 自动全览
                            ToolButton("全览") {
                                // Also counts as touching the view, so this manual fit stays in
                                // place while the simulation keeps moving.
                                viewTouched = true
                                simulation?.let { s ->
                                    applyView(fitTransform(s.points, canvasSize.width, canvasSize.height))
                                }
                                frameTick++
                            }
                            // 重排图谱（重新打散并重启仿真）
                            ToolButton("重排") {
                                // Re-scatters the existing simulation in place and clears
                                // viewTouched so auto-fit resumes; incrementing layoutKey
                                // relaunches the convergence loop above.
                                simulation?.let { s -> s.scatterIntoClusters(); panX = 0f; panY = 0f; zoom = 1f; viewTouched = false; layoutKey++ }
                                frameTick++
                            }
                        }

                        // 节点详情面板
                        if (uiState.isPanelVisible) {
                            // A linked node is opened through the same openNode path as a tap on
                            // the canvas, so the panel content is replaced rather than stacked.
                            NodeDetailPanel(
                                uiState,
                                viewModel::closeDetail,
                                { linked -> viewModel.openNode(linked.id) },
                            )
                        }
                    }
                }
            }
        }

        // Drawn last in the outer Box, so the toast sits above the header, the canvas and the
        // detail panel, and also shows during loading and in the empty state.
        if (toast.isNotBlank()) {
            Box(
                modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 60.dp)
                    .clip(RoundedCornerShape(20.dp)).background(Color(0xE61D1C1A)).padding(horizontal = 18.dp, vertical = 10.dp),
            ) { Text(toast, color = Color.White, fontSize = 13.sp) }
        }
    }
}
