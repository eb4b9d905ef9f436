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
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.Alignment.Companion.CenterVertically
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.style.TextOverflow
import com.fenroza.core.designsystem.MoColors
import com.fenroza.core.model.KnowledgeLinkedNode
import kotlin.math.max

/**
 * The chips render in this order, and each key is compared with uiState.filterType to mark the
 * selected chip; the empty key is the unfiltered choice and gets no colour dot.
 */
private data class GraphFilter(val key: String, val label: String)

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
    val toastState = remember { mutableStateOf<String?>(null) }
    var toast by toastState

    // The toast flow is collected only while the lifecycle is at least STARTED, so messages sent
    // while the screen is stopped are not shown.
    LaunchedEffect(viewModel) {
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            KnowledgeGraphEffectCollector(viewModel, toastState).collect()
        }
    }
    // Clearing resets the key to blank, so the relaunched effect does nothing; re-sending the same
    // text while it is visible is an equal state write and does not restart the 2.5 s timer.
    LaunchedEffect(toast) {
        if (!toast.isNullOrBlank()) {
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
    var showHelp by remember { mutableStateOf(false) }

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
                                                // The current transform and the tap tolerance in
                                                // pixels are passed so the screen tap can be mapped
                                                // back to a node; a
                                                // null result means the tap missed every node and
                                                // nothing opens.
                                                val hit = hitTest(s, offset, zoom, panX, panY, canvasSize, GraphSimulation.TAP_TOLERANCE.dp.toPx())
                                                if (hit != null) viewModel.openNode(hit.node.id)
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
                                        .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { viewModel.onFilterChange(f.key) }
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
                            ToolButton("帮助") { showHelp = true }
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

        // The sheet shows while showHelp is true, and dismissing it sets the flag back to false.
        if (showHelp) {
            MoKnowledgeGraphHelpSheet(onDismiss = { showHelp = false })
        }

        // Drawn last in the outer Box, so the toast sits above the header, the canvas and the
        // detail panel, and also shows during loading and in the empty state.
        if (!toast.isNullOrBlank()) {
            Box(
                modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 60.dp)
                    .clip(RoundedCornerShape(20.dp)).background(Color(0xE61D1C1A)).padding(horizontal = 18.dp, vertical = 10.dp),
            ) { Text(toast.orEmpty(), color = Color.White, fontSize = 13.sp) }
        }
    }
}

/** Fill colour per node type; the chip dots use the same colours. */
internal fun nodeColor(type: String): Color = when (type) {
    "Book" -> Color(0xFF8A6F45)
    "Concept" -> Color(0xFF33505C)
    "Question" -> Color(0xFFB08442)
    "Insight" -> Color(0xFF5A7A5F)
    else -> Color(0xFF9B968D)
}

/** Chinese label per node type, as on the filter chips. */
internal fun typeLabel(type: String): String = when (type) {
    "Book" -> "书籍"
    "Concept" -> "概念"
    "Question" -> "疑问"
    "Insight" -> "感悟"
    else -> type
}

/**
 * 绘制层：边 + 节点 + 冲突避让标签；筛选时非当前类型淡化。Points are projected as
 * world · zoom + (canvas centre + pan), the same mapping hitTest inverts.
 */
private fun DrawScope.drawGraph(
    sim: GraphSimulation,
    textMeasurer: TextMeasurer,
    c: MoColors,
    frameTick: Int,
    zoom: Float,
    panX: Float,
    panY: Float,
    ui: KnowledgeGraphUiState,
) {
    frameTick // 动画时订阅以触发重绘
    val cx = size.width / 2f + panX
    val cy = size.height / 2f + panY
    val z = zoom
    val filterType = ui.filterType
    val filtering = filterType.isNotEmpty()

    // 节点屏幕坐标（在视口内）
    val screenNodes = sim.points.mapNotNull { p ->
        val sx = p.x.toFloat() * z + cx
        val sy = p.y.toFloat() * z + cy
        // Nodes more than 60 px past any edge are dropped from drawing and from labelling.
        // The 60 px margin keeps nodes just off screen so the edges leading to them still
        // draw.
        if (sx < -60 || sx > size.width + 60 || sy < -60 || sy > size.height + 60) return@mapNotNull null
        ScreenNode(p, sx, sy, visualRadius(p, z))
    }
    val byId = screenNodes.associateBy { it.point.node.id }

    // 边：按关联强度着色 —— 越强越深；筛选时两端不都属当前类型的边几乎隐去
    sim.graph.links.forEach { l ->
        val a = byId[l.source] ?: return@forEach
        val b = byId[l.target] ?: return@forEach
        val visible = !filtering || (a.point.node.type == filterType && b.point.node.type == filterType)
        // Strength is floored at 0.2, so base alpha starts at 0.144. For example, strength
        // 0.5 gives 0.10 + 0.11 = 0.21; this rises to 0.56 when both ends match the filter
        // and falls to 0.05 when they don't.
        val s = max(0.2, l.strength)
        val base = 0.10 + s * 0.22
        val alpha = if (!filtering) base.toFloat() else if (visible) (base + 0.35).toFloat() else 0.05f
        drawLine(color = Color(0xFF8A6F45).copy(alpha = alpha),
            start = Offset(a.x, a.y), end = Offset(b.x, b.y),
            strokeWidth = if (filtering && visible) 1.2.dp.toPx() else 1.dp.toPx())
    }

    // 节点（筛选外的置灰 + 书籍外环）
    screenNodes.forEach { n ->
        val p = n.point
        // Only nodes outside the active filter type are greyed; with no filter, every node
        // keeps its type colour.
        val dimmed = filtering && p.node.type != filterType
        drawCircle(color = if (dimmed) Color(0xFFB9B4AC).copy(alpha = 0.35f) else nodeColor(p.node.type),
            radius = n.r, center = Offset(n.x, n.y))
        // Book nodes get a white ring on top of the fill, unless they are dimmed. The
        // stroke is 22% of the radius, but never thinner than 1.2 px.
        if (p.node.type == "Book" && !dimmed) {
            drawCircle(color = Color.White.copy(alpha = 0.85f), radius = n.r,
                center = Offset(n.x, n.y), style = Stroke(width = max(1.2f, n.r * 0.22f)))
        }
    }

    // 冲突避让标签：按 类型、重要度、连接数 从大到小贪心放置，避让已放 + 其它节点
    val ranked = screenNodes
        .filter { n -> !filtering || n.point.node.type == filterType }
        .sortedWith(ThenDegreeComparator(ThenImportanceComparator(BookTypeComparator())))
    // Higher zoom allows more labels and lower thresholds. At zoom 1.0, up to 26 labels
    // are drawn, for nodes with importance ≥ 0.75 or degree ≥ 3. Book nodes always
    // qualify.
    val maxLabels = when { z >= 1.4f -> 40; z >= 0.9f -> 26; z >= 0.5f -> 16; else -> 10 }
    val impTh = when { z >= 1.4f -> 0.60; z >= 0.9f -> 0.75; else -> 0.88 }
    val degTh = when { z >= 1.4f -> 2; z >= 0.9f -> 3; else -> 6 }
    // Names longer than nameLen are not labelled at all. At zoom ≥ 1.4 that limit is 8, so
    // every shown name fits uncut; below that zoom, names of 9 to 12 characters are cut to
    // 7 characters plus an ellipsis.
    val nameLen = if (z >= 1.4f) 8 else 12
    val placedLabels = mutableListOf<Rect>()
    // Counts only labels that were actually placed, so a node with no free slot doesn't
    // use up the maxLabels budget.
    var drawn = 0
    for (n in ranked) {
        if (drawn >= maxLabels) break
        val node = n.point.node
        val show = node.type=="Book" || node.importance >= impTh || node.degree >= degTh
        if (!show || node.name.length > nameLen) continue
        val label = if (node.name.length>8) node.name.take(7)+"…" else node.name
        val layout = textMeasurer.measure(label, TextStyle(
            color = if (node.type=="Book") c.accentDark else c.textSub,
            fontSize = 11.sp, fontWeight = if (node.type=="Book") FontWeight.Medium else FontWeight.Normal))
        val tw = layout.size.width.toFloat(); val th = layout.size.height.toFloat()
        val gap = 3.dp.toPx()
        // Slots are tried in a fixed order (right, left, below, above), and the first one
        // that passes every check is used.
        val candidates = listOf(
            Offset(n.x + n.r + gap, n.y - th/2),
            Offset(n.x - n.r - gap - tw, n.y - th/2),
            Offset(n.x - tw/2, n.y + n.r + gap),
            Offset(n.x - tw/2, n.y - n.r - gap - th))
        var placed: Offset? = null
        for (off in candidates) {
            // The test rectangle is padded by gap on all sides, so neighbouring labels
            // keep a margin between them.
            val rect = Rect(off.x - gap, off.y - gap, off.x + tw + gap, off.y + th + gap)
            // A slot must lie at least 2 px inside the canvas, or it is rejected.
            if (rect.left < 2 || rect.right > size.width - 2 || rect.top < 2 || rect.bottom > size.height - 2) continue
            if (placedLabels.any { it.overlaps(rect) }) continue
            // A slot is rejected if it would cover another node's centre. Points are
            // compared by identity so the node being labelled is skipped.
            if (screenNodes.any { other -> other.point !== n.point && rect.contains(Offset(other.x, other.y)) }) continue
            placed = off; placedLabels += rect; break
        }
        // The half-opaque backing keeps edges from crossing the text. A node with no free
        // slot simply gets no label.
        placed?.let { off ->
            drawRoundRect(color = c.bg.copy(alpha = 0.82f), topLeft = off,
                size = Size(tw, th),
                cornerRadius = CornerRadius(2.dp.toPx(), 2.dp.toPx()))
            drawText(layout, topLeft = off)
            drawn++
        }
    }
}

// 圆角小按钮（无点击涟漪）
@Composable
private fun ToolButton(label: String, onClick: () -> Unit) {
    /**
     * Padding is applied after clickable, so the padded area around the text is tappable too. The
     * null indication removes the press ripple.
     */
    val c = MoTheme.colors
    Text(
        label,
        modifier = Modifier
            .clip(RoundedCornerShape(16.dp))
            .background(c.bgCard)
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        color = c.textMain,
        fontSize = 11.sp,
    )
}

// ─── 帮助弹窗 ───
@Composable
private fun MoKnowledgeGraphHelpSheet(onDismiss: () -> Unit) {
    val c = MoTheme.colors
    // The sheet opens at 85% of the available height.
    MoModalSheet(
        onDismiss = onDismiss,
        initialHeightFraction = 0.85f,
        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 12.dp, bottom = 24.dp),
    ) {
        Text("使用帮助", color = c.textMain, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(12.dp))
        HelpItem("✋ 单指拖动", "平移图谱")
        HelpItem("👌 双指缩放", "0.3 ～ 2.5 倍，内置轻度防抖")
        HelpItem("☝️ 点击节点", "显示 / 隐藏标签")
        HelpItem("🔍 顶部筛选", "按类型过滤：书籍 / 作者 / 概念 / 场景 / 出版社")
    }
}

@Composable
private fun HelpItem(keys: String, desc: String) {
    val c = MoTheme.colors
    // Each row puts the gesture hint before its description, centred on a shared baseline row.
    Row(verticalAlignment = CenterVertically, modifier = Modifier.padding(vertical = 4.dp)) {
        Text(keys, color = c.accentDark, fontSize = 12.5.sp, fontWeight = FontWeight.Medium)
        Spacer(Modifier.width(10.dp))
        Text(desc, color = c.textSub, fontSize = 12.5.sp)
    }
}

/**
 * A bottom sheet over a scrim: tapping the scrim dismisses it, taps on the sheet are absorbed.
 */
@Composable
private fun MoModalSheet(
    onDismiss: () -> Unit,
    initialHeightFraction: Float,
    contentPadding: PaddingValues,
    content: @Composable ColumnScope.() -> Unit,
) {
    val c = MoTheme.colors
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(c.scrim)
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onDismiss),
        contentAlignment = Alignment.BottomCenter,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(initialHeightFraction)
                .clip(RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp))
                .background(c.bgCard)
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = {})
                .padding(contentPadding),
            content = content,
        )
    }
}

/*
 * Draws a bottom-sheet style detail panel for the selected knowledge node over a full-screen
 * backdrop. Tapping the backdrop calls onDismiss, while taps on the panel itself are absorbed.
 * Until state.selectedDetail is present the panel shows a spinner. Once it is present, the panel
 * shows the node's name and type badge, its summary, and a wrap of chips for its linked nodes.
 * Tapping a chip hands that node to onOpenLinked.
 */
/**
 * Reads only state.selectedDetail, so the panel switches from the loading view to the filled view
 * whenever that field changes. Closing the panel and opening a linked node are left to the caller
 * through the two callbacks.
 */
@Composable
private fun NodeDetailPanel(
    state: KnowledgeGraphUiState,
    onDismiss: () -> Unit,
    onOpenLinked: (KnowledgeLinkedNode) -> Unit,
) {
    val colors = MoTheme.colors
    // Remembered so the backdrop keeps one interaction source across recompositions. The null
    // indication means a tap on the backdrop draws no ripple.
    val dismissalSource = remember { MutableInteractionSource() }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0x40000000))
            .clickable(interactionSource = dismissalSource, indication = null, onClick = onDismiss),
        contentAlignment = Alignment.BottomCenter,
    ) {
        // The panel's no-op clickable consumes taps inside the sheet, so they never reach the
        // outer Box and close the panel by accident.
        val consumeSource = remember { MutableInteractionSource() }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 500.dp)
                .clip(RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp))
                .background(colors.bgCard)
                .clickable(interactionSource = consumeSource, indication = null, onClick = {}) // swallow taps
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            val d = state.selectedDetail
            // A null detail is treated as still loading. The fixed 80.dp box keeps the sheet from
            // collapsing while the spinner shows.
            if (d == null) {
                Box(Modifier.fillMaxWidth().height(80.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(28.dp),
                        color = colors.primary,
                        strokeWidth = 2.dp,
                    )
                }
            } else {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text(
                        d.name,
                        modifier = Modifier.weight(1f),
                        color = colors.textMain,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        typeLabel(d.type),
                        color = Color.White,
                        fontSize = 11.sp,
                        modifier = Modifier
                            .clip(RoundedCornerShape(10.dp))
                            .background(colors.primary)
                            .padding(horizontal = 8.dp, vertical = 2.dp),
                    )
                }
                // Summary (drop a leading line that repeats the name)
                if (d.summary.isNotBlank()) {
                    // Recomputed only when the summary or the name changes. The first line is
                    // dropped only if, after trimming, it equals the trimmed name. For example,
                    // name "Alpha " and summary "Alpha\nBeta" give "Beta". A summary that is only
                    // the name gives an empty string.
                    val summaryText = remember(d.summary, d.name) {
                        val lines = d.summary.lines()
                        if (lines.firstOrNull()?.trim() == d.name.trim()) {
                            lines.drop(1).joinToString("\n").trim()
                        } else {
                            d.summary
                        }
                    }
                    // The 12-line cap and the inner scroll sit inside the Column, which is already
                    // limited to 500.dp high.
                    Text(
                        summaryText,
                        color = colors.textSub,
                        fontSize = 13.sp,
                        lineHeight = 20.sp,
                        maxLines = 12,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.verticalScroll(rememberScrollState()),
                    )
                }
                // Linked nodes (wrapped chips)
                val linked = remember(d.linkedNodes, d.id) {
                    // Removes links that point back at this node and keeps only the first entry
                    // for each id, in order. For example, ids [A, B, A, self] become [A, B].
                    d.linkedNodes.filter { it.id != d.id }.distinctBy { it.id }
                }
                if (linked.isNotEmpty()) {
                    // The count shown is the size of the filtered list, not of d.linkedNodes.
                    Text("关联节点 · ${linked.size}", color = colors.textLight, fontSize = 12.sp)
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // The remember inside the loop has no key, so each chip's interaction
                        // source is tied to its position in the list rather than to the link's id.
                        linked.forEach { link ->
                            val chipSource = remember { MutableInteractionSource() }
                            Text(
                                link.name,
                                color = colors.primaryDark,
                                fontSize = 12.sp,
                                modifier = Modifier
                                    .clip(RoundedCornerShape(14.dp))
                                    .background(colors.sealSoft)
                                    .clickable(interactionSource = chipSource, indication = null) { onOpenLinked(link) }
                                    .padding(horizontal = 10.dp, vertical = 5.dp),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                }
            }
        }
    }
}
