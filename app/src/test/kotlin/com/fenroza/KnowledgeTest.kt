/*
 * Tests the knowledge insight, reader portrait and knowledge graph screens end to end against the
 * test server, and also runs unit tests for the graph layout, the portrait view model and the
 * graph detail panel. The UI tests seed data with authenticated HTTP posts, open a Discover card
 * and then wait for texts to appear. The graph tests rebuild the screen's settled simulation in
 * GraphView, so they can work out node positions to tap and pixels to check in a bitmap of the
 * window. The Robolectric tests replace ApiService with a proxy or with PendingApi, and they idle
 * the main looper so that the view models' coroutines resume.
 */
package com.fenroza

import android.app.Application
import android.graphics.Bitmap
import android.os.Looper
import android.graphics.Canvas
import android.view.ViewConfiguration
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import androidx.compose.ui.test.swipe
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.fenroza.core.data.KnowledgeRepository
import com.fenroza.core.data.PortraitRepository
import com.fenroza.core.model.ApiEnvelope
import com.fenroza.core.model.GrowthTimelineItem
import com.fenroza.core.model.GrowthTrend
import com.fenroza.core.model.KnowledgeGraphData
import com.fenroza.core.model.KnowledgeLink
import com.fenroza.core.model.KnowledgeNode
import com.fenroza.core.model.KnowledgeNodeDetail
import com.fenroza.core.model.PortraitData
import com.fenroza.core.network.ApiService
import com.fenroza.core.network.NetworkModule
import com.fenroza.feature.insight.GraphSimulation
import com.fenroza.feature.insight.KnowledgeGraphViewModel
import com.fenroza.feature.insight.fitTransform
import com.fenroza.feature.insight.focusTransform
import com.fenroza.feature.insight.hitTest
import com.fenroza.feature.portrait.PortraitViewModel
import java.lang.reflect.Proxy
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlin.math.roundToInt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import androidx.test.ext.junit.runners.AndroidJUnit4

/** Knowledge insight, knowledge graph and reader portrait, reached from the Discover tab's cards. */
class KnowledgeTest : AppTest() {

    /**
     * Picks the catalogue book that has this title and no owner; first throws
     * NoSuchElementException if no such book exists.
     */
    private fun bookId(title: String) = server.store.books.first { it.title == title && it.ownerId == null }.id

    /**
     * The content, reflection and tag are spliced into the JSON without escaping, so they must not
     * contain quotes or backslashes.
     */
    private fun excerpt(token: String, content: String, reflection: String, tag: String) =
        post("excerpts", """{"book_id":${bookId("论语")},"content":"$content","reflection":"$reflection","tags":["$tag"]}""", token)

    /** Signs in with 论语 on the shelf, a reading record and one excerpt (a reflection, a question, a tag); returns the token. */
    private fun signInWithReading(): String {
        val token = accessToken(signIn(), "secret123")
        val shelf = post("shelf", """{"book_id":${bookId("论语")},"read_status":"reading"}""", token)
        // The first "id" number in the shelf response is taken as the shelf entry id, which the
        // reading record below needs as user_book_id.
        val shelfId = Regex("\"id\"\\s*:\\s*(\\d+)").find(shelf)!!.groupValues[1]
        // The record runs from 20:00 to 20:45, which the graph test later expects to see as 45
        // minutes of reading.
        post("records", """{"user_book_id":$shelfId,"start_time":"2025-03-01 20:00:00","end_time":"2025-03-01 20:45:00","read_pages":12}""", token)
        excerpt(token, "学而时习之，不亦说乎？", "温故知新，常练才能常新。", "修身")
        return token
    }

    /**
     * Each card is reached through the Discover tab, so the tab is clicked before the card title.
     */
    private fun openCard(title: String) {
        click("发现")
        click(title)
    }

    /**
     * True when no node contains the text as a substring; fetchSemanticsNodes does not wait, so
     * this checks only the current state.
     */
    private fun gone(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty()

    /**
     * The second excerpt is posted behind the screen's back, so only the refresh can move the
     * count from 1 to 2; the test then follows a recommended book to its detail.
     */
    @Test
    fun insightLoadsRefreshesAndOpensARecommendedBook() {
        val token = signInWithReading()
        openCard("知识洞察")
        waitForText("沉淀了 1 条想法", substring = true)
        waitForText("拓展认知边界")
        excerpt(token, "己所不欲，勿施于人。", "将心比心。", "修身")
        click("刷新")
        waitForText("洞察已刷新")
        waitForText("沉淀了 2 条想法", substring = true)
        click("《红楼梦》")
        waitForText("以贾府兴衰为背景", substring = true)
    }

    /**
     * The first attempt has nothing on the shelf, so the server refuses it. After one shelf entry
     * and three excerpts it produces version 1, and regenerating produces version 2.
     */
    @Test
    fun portraitIsGeneratedOnceThereIsDataAndRegeneratedIntoTheTimeline() {
        val token = accessToken(signIn(), "secret123")
        openCard("读者画像")
        waitForText("还没有阅读画像")
        click("生成画像")
        waitForText("暂无足够数据生成画像")
        post("shelf", """{"book_id":${bookId("论语")},"read_status":"reading"}""", token)
        excerpt(token, "学而时习之，不亦说乎？", "温故知新。", "修身")
        excerpt(token, "三人行，必有我师焉。", "", "修身")
        excerpt(token, "知之为知之，不知为不知。", "", "求知")
        click("生成画像")
        waitForText("画像已更新")
        waitForText("第 1 版", substring = true)
        waitForText("摘录积累型")
        click("重新生成")
        waitForText("第 2 版", substring = true)
        waitForText("展开全部（2）")
        // Collapsed, the timeline lists only the newest version, so v1 is absent until the list is
        // expanded.
        assertTrue(gone("· v1 ·"))
        click("展开全部（2）")
        waitForText("· v1 ·", substring = true)
        waitForText("收起")
    }

    /** The screen's own layout replayed: the same data, the same simulation settled and the canvas below the header. */
    private inner class GraphView(token: String) {
        /**
         * Ticks two steps at a time until alpha reaches zero, which is the settled state that
         * openGraph lets the screen reach before any point is read.
         */
        val sim = GraphSimulation(graphOf(token)).apply { scatterIntoClusters(); while (alpha > 0.0) tick(2) }
        /**
         * The canvas top in root coordinates is taken as the back button's centre plus 24 dp.
         */
        val top = rule.onNodeWithContentDescription("返回").fetchSemanticsNode().boundsInRoot.center.y +
            with(rule.density) { 24.dp.toPx() }
        /**
         * The canvas fills the root below top, so its height is the root height minus top,
         * rounded.
         */
        val canvas = rule.onRoot().fetchSemanticsNode().size.let { IntSize(it.width, it.height - top.roundToInt()) }
        /**
         * Both are getters, so they are recomputed from the points as they stand at each read.
         */
        val fit get() = fitTransform(sim.points, canvas.width, canvas.height)
        val focus get() = focusTransform(sim.points, canvas)

        /**
         * The Triple is (zoom, panX, panY): world (0, 0) sits at the canvas centre, shifted by the
         * pan and pushed down by top.
         */
        fun origin(view: Triple<Float, Float, Float>) = Offset(canvas.width / 2f + view.second, top + canvas.height / 2f + view.third)
        /**
         * For example, world (30, 40) at zoom 2 and pan (10, -20) on a 400 by 800 canvas with top
         * 0 lands at (270, 460).
         */
        fun at(name: String, view: Triple<Float, Float, Float>): Offset =
            sim.points.first { it.node.name == name }.let { origin(view) + Offset(it.x.toFloat(), it.y.toFloat()) * view.first }

        private fun graphOf(token: String): KnowledgeGraphData {
            // Fetches the graph straight from the server with a bearer token, bypassing the app's
            // own client.
            val body = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI("${server.apiBase}/knowledge/graph/data?max_nodes=200&min_weight=0.4"))
                    .header("Authorization", "Bearer $token").build(),
                HttpResponse.BodyHandlers.ofString()).body()
            // Decoded with the app's Json configuration; !! fails the test if the envelope carries
            // no data.
            return NetworkModule.provideJson().decodeFromString<ApiEnvelope<KnowledgeGraphData>>(body).data!!
        }
    }

    private fun openGraph(token: String): GraphView {
        openCard("知识图谱")
        waitForText("全部")
        // Without this advance of the virtual clock, positions would be read before the layout has
        // settled.
        rule.mainClock.advanceTimeBy(10_000) // the force layout runs a frame per step until it settles
        rule.waitForIdle()
        return GraphView(token)
    }

    /** Taps the canvas at [at] and waits for the detail of [name]. */
    private fun tapNode(at: Offset, name: String) {
        rule.onRoot().performTouchInput { this.click(at) }
        // Waits until both the panel label and the node's name are on screen.
        waitFor("the detail of $name") { !gone("关联节点") && !gone(name) }
    }

    /** Taps the backdrop above the detail panel (clear of the filter chips' touch area). */
    private fun GraphView.closeDetail() {
        // Taps at the horizontal middle of the canvas, 200 px below its top.
        rule.onRoot().performTouchInput { this.click(Offset(canvas.width / 2f, top + 200f)) }
        waitFor("the detail closed") { gone("关联节点") }
    }

    /**
     * The decor view is drawn on the UI thread into an ARGB bitmap, so its pixels are in window
     * coordinates.
     */
    private fun window(): Bitmap {
        val view = rule.activity.window.decorView
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        rule.runOnUiThread { view.draw(Canvas(bmp)) }
        return bmp
    }

    /** Where the screen draws the one node of [color]: the middle of its pixels on the canvas. */
    private fun GraphView.drawn(color: Int): Offset {
        // Scans every canvas column and the rows from 50 px below top to 80 px above the bottom,
        // keeping only pixels that exactly equal the colour, so blended edge pixels are left out.
        val bmp = window()
        val at = rule.onRoot().fetchSemanticsNode().positionInWindow
        val hits = (0 until canvas.width).flatMap { x ->
            ((top + 50).toInt() until (top + canvas.height - 80).toInt()).filter { y -> bmp.getPixel(x + at.x.toInt(), y + at.y.toInt()) == color }
                .map { y -> Offset(x.toFloat(), y.toFloat()) }
        }
        // Fails if the colour appears nowhere in the scanned area.
        assertTrue(hits.isNotEmpty())
        // The centroid of the matches, with y in root coordinates, the same frame that at() uses.
        return hits.reduce { a, b -> a + b } / hits.size.toFloat()
    }

    private fun pixel(at: Offset): Int {
        // Root offsets are shifted by the root's window position and rounded to the nearest pixel.
        val p = at + rule.onRoot().fetchSemanticsNode().positionInWindow
        return window().getPixel(p.x.roundToInt(), p.y.roundToInt())
    }

    @Test
    fun graphFiltersByTypeAndATappedNodeShowsItsDetailAndLinkedNodes() {
        // With the filter on all, the book's centre has the book colour. Filtering to concepts
        // changes that pixel, and choosing all again restores it.
        val g = openGraph(signInWithReading())
        val book = g.at("论语", g.fit)
        val bookColor = 0xFF8A6F45.toInt()
        assertEquals(bookColor, pixel(book))
        click("概念")
        waitFor("the book dimmed") { pixel(book) != bookColor }
        click("全部")
        waitFor("the book coloured again") { pixel(book) == bookColor }

        // The excerpt's detail names its source book. Following that link shows the book's totals,
        // one excerpt and 45 minutes, both seeded by signInWithReading.
        tapNode(g.at("学而时习之，不亦说乎？", g.fit), "学而时习之，不亦说乎？")
        waitForText("（出自《论语》的摘录）", substring = true)
        click("论语")
        waitForText("摘录 1 条 · 阅读 45 分钟", substring = true)
        g.closeDetail()
    }

    @Test
    fun graphPansZoomsFocusesFitsAndRelayouts() {
        val g = openGraph(signInWithReading())
        val name = "学而时习之，不亦说乎？"
        val fit = g.fit
        val centre = Offset(g.canvas.width / 2f, g.top + g.canvas.height / 2f)
        val slop = ViewConfiguration.get(rule.activity).scaledTouchSlop.toFloat()

        // Pan: the move before the touch slop is passed does not count.
        val pan = (centre - g.at(name, fit)) * 0.6f
        val start = Offset(g.canvas.width / 2f, g.top + 120f)
        rule.onRoot().performTouchInput { swipe(start, start + pan, 400) }
        // The node moves by the pan shortened by slop along its direction; for example, with a pan
        // of 100 px and a slop of 8 px it moves 92 px.
        tapNode(g.at(name, fit) + pan * (1 - slop / pan.getDistance()), name)
        g.closeDetail()

        click("全览")
        // After the fit button the node is back at its fitted position, so the earlier pan no
        // longer applies.
        tapNode(g.at(name, fit), name)
        g.closeDetail()

        // Zoom scales about the view's origin, far off the canvas here, so a small pinch; the
        // question node is found again by its colour.
        rule.onRoot().performTouchInput {
            // The fingers move apart from 400 px to 460 px, symmetrically about points above and
            // below the centre.
            pinch(centre - Offset(0f, 200f), centre - Offset(0f, 230f), centre + Offset(0f, 200f), centre + Offset(0f, 230f), 400)
        }
        val zoomed = g.drawn(0xFFB08442.toInt())
        // The node must move at least 20 px, so the tap below really depends on the zoomed
        // transform.
        assertTrue((zoomed - g.at(name, fit)).getDistance() > 20)
        tapNode(zoomed, name)
        g.closeDetail()

        click("聚焦")
        // After focusing, the node is aimed at through focusTransform instead of the fit.
        tapNode(g.at(name, g.focus), name)
        g.closeDetail()

        // Re-layout after a pan: the settled layout is fitted again.
        rule.onRoot().performTouchInput { swipe(start, start + pan, 400) }
        click("重排")
        // Lets the new layout settle; a tap at the fitted position then shows that the pan was
        // dropped.
        rule.mainClock.advanceTimeBy(10_000)
        tapNode(g.at(name, fit), name)
    }
}

/**
 * Drives GraphSimulation directly, with no UI: concept 10 links first to book 2, question 11 links
 * to book 1, and concept 20 has no links.
 */
class GraphSimulationTest {
    private fun node(id: Long, type: String, importance: Double = 0.0) = KnowledgeNode(id, "n$id", type, importance = importance)

    /**
     * Link order matters here: concept 10's first link is to node 2, so its anchor is index 1.
     */
    private val twoBooks = KnowledgeGraphData(
        listOf(node(1, "Book"), node(2, "Book"), node(10, "Concept"), node(11, "Question"), node(20, "Concept")),
        listOf(KnowledgeLink(10, 2, "主题关联", 0.8), KnowledgeLink(10, 1, "主题关联", 0.6), KnowledgeLink(11, 1, "溯源", 0.6)),
    )

    @Test
    fun scatterPutsBooksOnARingAndEachOtherNodeNearItsFirstLinkedBook() {
        val sim = GraphSimulation(twoBooks)
        sim.scatterIntoClusters()
        val (b1, b2, concept, question, orphan) = sim.points
        // Two books: radius √2 · 108, at 0° and 180°.
        assertEquals(Math.sqrt(2.0) * 108, b1.x, 1e-9)
        assertEquals(-b1.x, b2.x, 1e-9)
        assertEquals(0.0, b1.y + b2.y, 1e-9)
        // Anchors are indices into points: concept 10 goes to book 2 (1), the question to book 1
        // (0), and the unlinked concept gets -1.
        assertEquals(listOf(1, 0, -1), listOf(concept.anchor, question.anchor, orphan.anchor))
        assertTrue(Math.hypot(concept.x - b2.x, concept.y - b2.y) < 60)
        assertTrue(Math.hypot(question.x - b1.x, question.y - b1.y) < 60)
        assertTrue(Math.hypot(orphan.x, orphan.y) < 60)
        // Scattering leaves the simulation fully hot.
        assertEquals(1.0, sim.alpha, 0.0)
    }

    @Test
    fun tickCoolsTheLayoutToRestAndReheatWarmsItAgain() {
        val sim = GraphSimulation(twoBooks)
        sim.scatterIntoClusters()
        var steps = 1
        while (sim.tick(2)) steps++
        assertEquals(325, steps)
        assertEquals(0.0, sim.alpha, 0.0)
        val (b1, b2, _, question) = sim.points
        fun dist(a: com.fenroza.feature.insight.GraphPoint, b: com.fenroza.feature.insight.GraphPoint) = Math.hypot(a.x - b.x, a.y - b.y)
        assertTrue(dist(question, b1) < dist(question, b2))
        // Every pair is kept about its collision distance apart: radii 5 + 5 and a gap of 34.
        for (i in sim.points.indices) for (j in i + 1 until sim.points.size) assertTrue(dist(sim.points[i], sim.points[j]) > 40)
        // Reheating sets alpha to 0.3, and the next tick reports that the layout is moving again.
        sim.reheat()
        assertEquals(0.3, sim.alpha, 0.0)
        assertTrue(sim.tick())
    }

    @Test
    fun hitTestMapsATapBackThroughZoomAndPanToTheNearestNodeWithinItsRadiusAndTolerance() {
        // Importance 1.0 gives node 2 a radius of 12, against 5 for node 1.
        val sim = GraphSimulation(KnowledgeGraphData(listOf(node(1, "Concept"), node(2, "Concept", importance = 1.0))))
        sim.points[0].apply { x = 30.0; y = 40.0 }
        sim.points[1].apply { x = 60.0; y = 40.0 }
        val size = IntSize(400, 800)
        // world (30, 40) at zoom 2 and pan (10, -20): (200 + 10 + 60, 400 - 20 + 80)
        fun hit(x: Float, y: Float, canvas: IntSize = size) = hitTest(sim, Offset(x, y), 2f, 10f, -20f, canvas, 16f)
        assertSame(sim.points[0], hit(270f, 460f))
        assertSame(sim.points[0], hit(270f, 460f + 25f)) // radius 5 · 2 plus 16 px
        assertNull(hit(270f, 460f + 27f))
        // Node 2 is at world (60, 40), which is screen (330, 460); 38 px is inside its reach of 24
        // + 16 = 40.
        assertSame(sim.points[1], hit(330f, 460f + 38f)) // radius 12 · 2 plus 16 px
        // From x = 294, node 1 is 24 px away (reach 26) and node 2 is 36 px away (reach 40).
        assertSame(sim.points[0], hit(294f, 460f)) // both in reach: the nearer wins
        // A zero-sized canvas yields no hit.
        assertNull(hit(270f, 460f, IntSize.Zero))
        val (zoom, panX, panY) = fitTransform(sim.points, 400, 800)
        // The fit pan is the negated world centre (48.5, 40) scaled by the zoom.
        assertEquals(-48.5f * zoom, panX, 1e-3f)
        assertEquals(-40f * zoom, panY, 1e-3f)
    }
}

/** Under Robolectric, where the view model's main dispatcher is the test's own thread. */
@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class PortraitViewModelTest {
    /**
     * Topics keep only positive weights (0.0 and -0.1 are both dropped), emotions and topics run
     * heaviest first, and the timeline is ordered by version, with only the newest visible.
     */
    @Test
    fun weightsAreSortedHeaviestFirstWithoutZerosAndTheTimelineNewestFirst() {
        val portrait = PortraitData(
            topicWeight = mapOf("历史" to 0.2, "哲学" to 0.0, "文学" to 0.5, "科学" to -0.1),
            emotionTags = mapOf("平静" to 0.3, "好奇" to 1.0),
            growthTrend = GrowthTrend(listOf(
                GrowthTimelineItem(date = "2025-03-01", version = 1),
                GrowthTimelineItem(date = "2025-03-09", version = 3),
                GrowthTimelineItem(date = "2025-03-01", version = 2),
            )),
        )
        // Returns the envelope straight from the proxy, so the suspend call completes without
        // suspending. Any other method throws with its name, which fails the test.
        val api = Proxy.newProxyInstance(ApiService::class.java.classLoader, arrayOf(ApiService::class.java)) { _, m, _ ->
            if (m.name == "getPortrait") ApiEnvelope(200, "", portrait) else error(m.name)
        } as ApiService
        val vm = PortraitViewModel(PortraitRepository(api))
        // Running the main looper lets the view model's initial load finish before the state is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        val state = vm.uiState.value
        assertEquals(listOf("文学", "历史"), state.topics.map { it.name })
        assertEquals(listOf("好奇", "平静"), state.emotions.map { it.name })
        assertEquals(listOf(3, 2, 1), state.timeline.map { it.version })
        assertEquals(listOf(3), state.visibleTimeline.map { it.version })
        assertFalse(state.isLoading || state.notGenerated)
    }
}

/** The graph's detail panel when node details come back late. */
@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class KnowledgeGraphDetailTest {
    /**
     * Node 1's reply arrives after node 2's and must not replace it. Closing the panel before node
     * 3's reply arrives keeps the panel hidden.
     */
    @Test
    fun onlyTheLastTappedNodeShowsAndAClosedPanelStaysClosed() {
        val server = PendingApi()
        val vm = KnowledgeGraphViewModel(KnowledgeRepository(server.api))
        fun detail(id: Long) = ApiEnvelope(200, "", KnowledgeNodeDetail(id = id, name = "节点 $id"))
        vm.openNode(1)
        // take removes the oldest pending call, so each reply can be sent in any order.
        val first = server.take("knowledgeNode")
        vm.openNode(2)
        server.take("knowledgeNode").answer(detail(2))
        first.answer(detail(1))
        assertEquals(2L, vm.uiState.value.selectedDetail?.id)

        vm.openNode(3)
        vm.closeDetail()
        server.take("knowledgeNode").answer(detail(3))
        assertFalse(vm.uiState.value.isPanelVisible)
    }
}
