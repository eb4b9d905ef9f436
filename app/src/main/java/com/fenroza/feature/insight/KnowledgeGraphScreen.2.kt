/*
 * Renders a zoomable, pannable knowledge graph on a Canvas from the view model's ui state, with a
 * legend, type-filter buttons and a help sheet laid over it. A GraphSimulation is built once per
 * canvas size. Each frame, its points are projected to the screen as point * zoom + (canvas centre
 * + pan), and taps are mapped back through the same centre and zoom with hitTest. Gestures only
 * change zoom, panX and panY and bump redraw, which the Canvas reads so it repaints without
 * rebuilding the simulation. The canvas size comes from onSizeChanged on the gesture layer, so the
 * simulation stays null until the first layout reports a non-zero size.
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
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Alignment.Companion.CenterVertically
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.fenroza.core.designsystem.MoTheme
import kotlin.math.max

@Composable
fun KnowledgeGraphScreen(
    onBack: () -> Unit,
    onOpenReader: (String) -> Unit,
    vm: KnowledgeGraphViewModel = hiltViewModel(),
) {
    val c = MoTheme.colors
    val ui by vm.ui.collectAsState()
    val textMeasurer = rememberTextMeasurer()

    // 视图状态（缩放 + 平移）
    var zoom by remember { mutableFloatStateOf(1f) }
    var panX by remember { mutableFloatStateOf(0f) }
    var panY by remember { mutableFloatStateOf(0f) }
    // Canvas 尺寸
    var canvasSize by remember { mutableStateOf(IntSize(0, 0)) }
    // 重绘触发：动画中用它驱动重绘（拖动/缩放仅变换，不重跑力导向）
    var redraw by remember { mutableIntStateOf(0) }
    // 节点选中 + 选中动画 + 帮助弹窗
    var selectedId by remember { mutableStateOf("") }
    // Holds the current pulse frame, 0 to 17, while a selection animates.
    var pulse by remember { mutableIntStateOf(0) }
    var showHelp by remember { mutableStateOf(false) }

    // 力导向只随 Canvas 尺寸变化才重建
    val sim by remember(canvasSize) {
        // The remember is keyed on canvasSize, so a resize throws away the old simulation and
        // builds a new one from the graph as it is at that moment. A zero width or height, as
        // before the first layout, gives null, and then drawing and tapping do nothing.
        val w = canvasSize.width; val h = canvasSize.height
        mutableStateOf<GraphSimulation?>(if (w <= 0 || h <= 0) null else GraphSimulation(ui.graph, w, h))
    }

    // 选中节点时驱动一段脉冲动画（淡出后停）
    LaunchedEffect(selectedId) {
        // An empty selection starts no animation. Because the effect is keyed on selectedId,
        // picking another node cancels a running loop and starts a new one.
        if (selectedId.isEmpty()) return@LaunchedEffect
        var f = 0
        // Steps pulse through 0..17 at 20 ms each, about 360 ms in all, and bumps redraw every
        // frame so the Canvas runs again.
        while (f < 18) { pulse = f; redraw++; kotlinx.coroutines.delay(20); f++ }
        // One more redraw after the loop draws the settled state.
        if (selectedId.isNotEmpty()) redraw++
    }

    // 一次性设置 缩放 / 平移X / 平移Y
    fun applyView(v: Triple<Float, Float, Float>) {
        // Writes all three view values at once from a (zoom, panX, panY) triple.
        zoom = v.first
        panX = v.second
        panY = v.third
    }

    fun onTap(tap: Offset) {
        val sim = sim ?: return
        // Uses the same centre-plus-pan origin as the drawing code, so a tap maps into the
        // simulation frame the same way. With a 1080x1920 canvas and pan (40, 0), the origin is
        // (580, 960).
        val cx = canvasSize.width / 2f + panX
        val cy = canvasSize.height / 2f + panY
        val hit = sim.hitTest(tap.x, tap.y, cx, cy, zoom)
        // A miss sets an empty id, which clears the selection and starts no pulse.
        selectedId = hit?.node?.id ?: ""
        redraw++
    }

    Box(Modifier.fillMaxSize().background(c.bg)) {
        // ─── 绘制层：边 + 节点 + 冲突避让标签；筛选时非当前类型淡化 ───
        val graphSim = sim
        Canvas(Modifier.fillMaxSize()) {
            redraw // 动画时订阅以触发重绘
            val sim = graphSim ?: return@Canvas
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
            val byId = screenNodes.associateBy { it.p.node.id }

            // 边：按关联强度着色 —— 越强越深；筛选时两端不都属当前类型的边几乎隐去
            sim.graph.links.forEach { l ->
                val a = byId[l.source] ?: return@forEach
                val b = byId[l.target] ?: return@forEach
                val visible = !filtering || (a.p.node.type == filterType && b.p.node.type == filterType)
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
                val p = n.p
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
                .filter { n -> !filtering || n.p.node.type == filterType }
                .sortedWith(
                    compareByDescending<ScreenNode> { n ->
                        if (n.p.node.type=="Book") 2 else if (n.p.node.type=="Author") 1 else 0
                    }
                        .thenByDescending { n -> n.p.node.importance }
                        .thenByDescending { n -> n.p.node.degree })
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
                val nn = n.p.node
                val show = nn.type=="Book" || nn.importance >= impTh || nn.degree >= degTh
                if (!show || nn.name.length > nameLen) continue
                val label = if (nn.name.length>8) nn.name.take(7)+"…" else nn.name
                val layout = textMeasurer.measure(label, TextStyle(
                    color = if (nn.type=="Book") c.accentDark else c.textSub,
                    fontSize = 11.sp, fontWeight = if (nn.type=="Book") FontWeight.Medium else FontWeight.Normal))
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
                    if (screenNodes.any { other -> other.p !== n.p && rect.contains(Offset(other.x, other.y)) }) continue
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
        // 缩放 / 标签密度适配 / 选中节点的手势（独立层，不碰力导向）
        Box(Modifier.fillMaxSize()
            .onSizeChanged { canvasSize = it }
            .pointerInput(Unit) {
                // This layer sits above the Canvas and takes all input. A step whose new zoom
                // would fall outside 0.3..2.5 keeps the old zoom but still applies its pan. For
                // example, at zoom 2.4 a 1.1× pinch gives 2.64, so zoom stays at 2.4.
                detectTransformGestures { _, pan, gz, _ ->
                    // 缩放手势 → 只变换
                    val nz = zoom * gz
                    if (nz in 0.3f..2.5f) { zoom = nz; panX += pan.x; panY += pan.y; redraw++ }
                    else if (pan != Offset.Zero) { panX += pan.x; panY += pan.y; redraw++ }
                }
            }
            .pointerInput(Unit) { detectTapGestures { tap -> onTap(tap) } })
        // ★ 图例 + 视觉用法（可收起 + 点开帮助弹窗）
        var legendExpanded by remember { mutableStateOf(true) }
        // The legend's collapsed state lives only in this composition and starts expanded.
        MoLegendOverlay(
            expanded = legendExpanded,
            onToggle = { legendExpanded = !legendExpanded },
            onHelp = { showHelp = true },
            modifier = Modifier.align(Alignment.TopStart).padding(10.dp),
        )
        // 类型筛选
        Row(Modifier.align(Alignment.TopEnd).padding(10.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Each button sends its filter key to the view model. The resulting ui.filterType
            // drives the dimming of edges and nodes and the choice of labels above.
            GraphFilter.entries.forEach { filter ->
                ToolButton(filter.label) { vm.onFilterChange(filter.key) }
            }
        }
        // The sheet shows while showHelp is true, and dismissing it sets the flag back to false.
        if (showHelp) {
            MoKnowledgeGraphHelpSheet(onDismiss = { showHelp = false })
        }

    }
}

// 屏幕坐标节点（供绘制 + 标签避让共用，避免重复投影）
private data class ScreenNode(val p: GraphPoint, val x: Float, val y: Float, val r: Float)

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
