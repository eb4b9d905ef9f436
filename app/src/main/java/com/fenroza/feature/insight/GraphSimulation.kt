/*
 * Runs a force-directed layout over a knowledge graph, keeping positions and velocities in mutable
 * GraphPoint objects in the same order as graph.nodes. A caller seeds positions and anchors with
 * scatterIntoClusters, then calls tick until it returns false; reheat restarts movement after the
 * layout has settled. Each simulate step applies pair repulsion with collision separation, then
 * link springs, then the pull of non-book nodes toward their anchor book, then origin pull,
 * damping and an alpha-scaled position update.
 */
package com.fenroza.feature.insight

import com.fenroza.core.model.KnowledgeGraphData
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * 知识图谱力导向引擎。
 *
 *   - 纯可变 [points]，不碰 Compose state；每次 [tick] 推进并衰减 [alpha]
 *   - alpha 每次乘以 [SIM_ALPHA_DECAY]，低于 [SIM_ALPHA_MIN] 后归零并停止
 *   - [reheat] 让 alpha 回升，触发再布局
 */
class GraphSimulation(val graph: KnowledgeGraphData) {

    val points: List<GraphPoint> = graph.nodes.map { GraphPoint(it) }
    /**
     * Maps a node id to its position in points; when ids repeat the last node wins, so lookups
     * reach only that one.
     */
    private val index: Map<Long, Int> = points.withIndex().associate { (i, p) -> p.node.id to i }

    companion object {
        const val SIM_ALPHA_DECAY: Double = 0.988
        const val SIM_ALPHA_MIN: Double = 0.02

        /** 单击节点的命中容差。 */
        const val TAP_TOLERANCE: Float = 16f

        /** 节点屏幕半径 < 此值时不画。 */
        const val MIN_SCREEN_R: Float = 2f

        /** 标签 LOD：scale < 此值时不画标签。 */
        const val LABEL_MIN_SCALE: Float = 0.5f
    }

    var alpha: Double = 1.0
        private set

    fun pointOf(id: Long): GraphPoint? = index[id]?.let { points[it] }
    fun pointIndex(id: Long): Int? = index[id]

    /**
     * 多书布局：把节点散落到各自所属书的簇中心附近。
     * 非书节点以相邻的第一本书为 anchor，simulate 中会被拉向该书；
     * 找不到相邻书（孤儿节点）时落在原点附近。
     */
    fun scatterIntoClusters() {
        val bookIndices = points.indices.filter { points[it].node.type == "Book" }
        val radius = clusterRadiusFor(bookIndices.size)
        val bookIds = bookIndices.map { points[it].node.id }
        val centerById = bookClusterCenters(bookIds, radius)

        // 1) 先把书节点放到各自的簇中心
        val bookCenterByBookId = mutableMapOf<Long, Pair<Double, Double>>()
        for (bi in bookIndices) {
            val p = points[bi]
            val c = centerById[p.node.id] ?: (0.0 to 0.0)
            p.x = c.first
            p.y = c.second
            p.vx = 0.0
            p.vy = 0.0
            p.fixed = false
            // 书节点指向自己；simulate 中的锚点引力会跳过书节点
            p.anchor = bi
            bookCenterByBookId[p.node.id] = c
        }

        // 2) 建立无向邻接表，用于查找非书节点相邻的书
        val neighbors = mutableMapOf<Long, MutableList<Long>>()
        for (link in graph.links) {
            neighbors.getOrPut(link.source) { mutableListOf() }.add(link.target)
            neighbors.getOrPut(link.target) { mutableListOf() }.add(link.source)
        }

        // 3) 非书节点按黄金角螺旋散在所属书中心周围，避免挤成一坨
        var k = 0
        for (p in points) {
            if (p.node.type == "Book") continue
            // Orphans get anchor -1, which the anchor-pull loop in simulate skips.
            val anchorIdx = findBookAnchor(p.node.id, neighbors)
            p.anchor = anchorIdx
            val center = if (anchorIdx >= 0) {
                bookCenterByBookId[points[anchorIdx].node.id] ?: (0.0 to 0.0)
            } else {
                0.0 to 0.0
            }
            val angle = k * 2.399963
            val rad = sqrt((k % 7 + 1).toDouble()) * 66.0 / 2
            p.x = center.first + cos(angle) * rad
            p.y = center.second + sin(angle) * rad
            p.vx = 0.0
            p.vy = 0.0
            p.fixed = false
            k++
        }
        alpha = 1.0
    }

    /** 返回与 [nodeId] 相邻的第一个书节点的索引；没有则为 -1。 */
    private fun findBookAnchor(nodeId: Long, neighbors: Map<Long, List<Long>>): Int {
        val list = neighbors[nodeId] ?: return -1
        // The first book in link order wins, so a node linked to several books is anchored by
        // whichever link comes first in graph.links.
        for (neighborId in list) {
            val idx = index[neighborId]
            if (idx != null && points[idx].node.type == "Book") return idx
        }
        return -1
    }

    fun tick(ticks: Int = 2): Boolean {
        simulate(ticks)
        // Decay runs after simulate, so starting from 1.0 about 324 calls pass before alpha drops
        // under 0.02. After alpha is zeroed, later calls still run simulate, but positions then
        // move only through collision pushes, and the result stays false.
        alpha *= SIM_ALPHA_DECAY
        if (alpha < SIM_ALPHA_MIN) {
            alpha = 0.0
            return false
        }
        return true
    }

    fun reheat() {
        // A settled simulation at alpha 0 restarts at 0.3, which lasts about 225 more tick calls;
        // a higher running alpha is kept.
        alpha = max(alpha, 0.3)
    }

    private fun simulate(ticks: Int) {
        if (points.isEmpty()) return
        val links = graph.links
        repeat(ticks) {
            // 节点对斥力 + 碰撞分离
            for (i in points.indices) {
                val a = points[i]
                for (j in i + 1 until points.size) {
                    val b = points[j]
                    var dx = a.x - b.x
                    var dy = a.y - b.y
                    var d2 = dx * dx + dy * dy
                    // Pairs farther than 620 apart get neither repulsion nor a collision push.
                    if (d2 > GraphForce.DISTANCE_MAX * GraphForce.DISTANCE_MAX) continue
                    if (d2 < 1.0) {
                        // 重合节点：按索引差给一个确定的微小偏移
                        val diff = (i - j).toDouble()
                        dx = 0.37 * diff + 0.11
                        dy = diff * 0.23 - 0.07
                        d2 = dx * dx + dy * dy
                        if (d2 < 1e-6) d2 = 1e-6
                    }
                    val bookPair = isBookPair(a.node.type, b.node.type)
                    // Inverse-square falloff: at distance 100 a normal pair gains 0.26 velocity
                    // per step and a book pair 0.57, equal and opposite on both nodes.
                    val force = (if (bookPair) GraphForce.REPULSE_BOOK else GraphForce.REPULSE) / d2
                    val dist = sqrt(d2)
                    val ux = dx / dist
                    val fx = ux * force
                    val uy = dy / dist
                    val fy = force * uy
                    a.vx += fx
                    a.vy += fy
                    b.vx -= fx
                    b.vy -= fy
                    val minDist = nodeRadius(a.node) + nodeRadius(b.node) +
                        (if (bookPair) GraphForce.GAP_BOOK else GraphForce.GAP)
                    // Overlap moves positions directly, half to each node, without alpha scaling;
                    // two importance-1 nodes need 12 + 12 + 34 = 58, so at distance 40 each shifts
                    // 9.
                    if (dist < minDist) {
                        val push = (minDist - dist) / 2
                        val px = ux * push
                        val py = uy * push
                        a.x += px
                        a.y += py
                        b.x -= px
                        b.y -= py
                    }
                }
            }

            // 链接弹簧
            for (link in links) {
                val si = index[link.source] ?: continue
                val ti = index[link.target] ?: continue
                val s = points[si]
                val t = points[ti]
                val dx = t.x - s.x
                val dy = t.y - s.y
                val dist = max(1.0, sqrt(dx * dx + dy * dy))
                val spec = springOf(link.type, link.strength)
                // A positive f means the link is stretched and draws both ends together; distance
                // 300, target 210 and k 0.06 give f = 5.4.
                val f = (dist - spec.targetDist) * spec.k
                val fx = dx / dist * f
                val fy = dy / dist * f
                s.vx += fx
                s.vy += fy
                t.vx -= fx
                t.vy -= fy
            }

            // 非书节点被拉向所属书
            for (p in points) {
                if (p.anchor >= 0 && p.node.type != "Book") {
                    val anchor = points[p.anchor]
                    val dx = anchor.x - p.x
                    val dy = anchor.y - p.y
                    // Past 120 the node is pulled toward its book and inside 120 it is pushed
                    // away; at distance 200 the pull is (200 - 120)·0.1 = 8.
                    val dist = max(1.0, sqrt(dx * dx + dy * dy))
                    val f = (dist - BookGravity.DIST) * BookGravity.K
                    p.vx += dx / dist * f
                    p.vy += dy / dist * f
                }
            }

            // 向心力、阻尼与积分
            for (p in points) {
                // Velocity carries across steps and shrinks by 0.82 after the origin pull, while
                // each position step is scaled by alpha, so motion fades as alpha decays.
                p.vx -= p.x * GraphForce.CENTER_PULL
                p.vy -= p.y * GraphForce.CENTER_PULL
                p.vx *= GraphForce.DAMPING
                p.vy *= GraphForce.DAMPING
                if (!p.fixed) {
                    p.x += p.vx * alpha
                    p.y += p.vy * alpha
                }
            }
        }
    }
}
