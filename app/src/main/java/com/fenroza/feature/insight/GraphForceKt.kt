/*
 * Stateless helpers that the layout engine calls while placing knowledge-graph nodes: spring rest
 * length and stiffness per link type, the book-pair test, ring placement of book clusters with
 * their radius, and node size. GraphSimulation calls springOf and nodeRadius on every simulate
 * step, and calls the cluster helpers once per scatterIntoClusters.
 */
@file:JvmName("GraphForceKt")

package com.fenroza.feature.insight

import com.fenroza.core.model.KnowledgeNode
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * 每种链接类型对应一根弹簧：dist 为静止间距，k 为刚度。
 */
internal val LINK_META: Map<String, LinkMeta> = mapOf(
    "引用"     to LinkMeta(dist = 300.0, k = 0.045),
    "溯源"     to LinkMeta(dist = 280.0, k = 0.05),
    "对立"     to LinkMeta(dist = 260.0, k = 0.075),
    "补充"     to LinkMeta(dist = 240.0, k = 0.055),
    "实践印证" to LinkMeta(dist = 220.0, k = 0.06),
    "主题关联" to LinkMeta(dist = 210.0, k = 0.06),
    "衍生"     to LinkMeta(dist = 150.0, k = 0.09),
)

/** 未知链接类型时的兜底参数（"主题关联"）。 */
internal val LINK_FALLBACK: LinkMeta = LINK_META.getValue("主题关联")

/**
 * 查表并按强度调节休息长度。[strength] 截到 0-1（NaN 按 0.5）。
 *
 *   - relaxed  = dist · (1.15 - 0.3 · strength)  →  强度越高，休息长度越短
 *   - k 取该 linkType 的基础刚度，不随强度变化
 */
internal fun springOf(linkType: String, strength: Double): SpringSpec {
    val meta = LINK_META[linkType] ?: LINK_FALLBACK
    val s = strength.clamp01()
    // With base dist 150, strength 1 gives 127.5, strength 0 gives 172.5, and NaN, read as 0.5,
    // leaves it at 150.
    val relaxedDist = meta.dist * (1.15 - 0.3 * s)
    return SpringSpec(targetDist = relaxedDist, k = meta.k)
}

/**
 * 判断两节点类型组合是否为"书 × 书"——用于决定是否启用更强斥力与 GAP_BOOK 留白。
 */
internal fun isBookPair(typeA: String, typeB: String): Boolean =
    typeA == "Book" && typeB == "Book"

/** 截到 [0, 1]；NaN 视为 0.5。 */
private fun Double.clamp01(): Double = when {
    isNaN() -> 0.5
    this < 0.0 -> 0.0
    this > 1.0 -> 1.0
    else -> this
}

/**
 * 把 [bookIds] 摆成多书簇中心。
 *   - 1 本 → 单点 (0, 0)
 *   - ≥ 2  → 按传入顺序等角分布在半径为 [radius] 的圆上
 */
internal fun bookClusterCenters(bookIds: List<Long>, radius: Double): Map<Long, Pair<Double, Double>> {
    val out = LinkedHashMap<Long, Pair<Double, Double>>()
    val n = bookIds.size
    if (n == 0) return out
    for ((i, bid) in bookIds.withIndex()) {
        if (n == 1) {
            out[bid] = 0.0 to 0.0
        } else {
            // With four books the angles are 0, 90, 180 and 270 degrees, so radius 216 puts the
            // centers at (216, 0), (0, 216), (-216, 0) and (0, -216).
            val angle = (i.toDouble() / n) * 2 * Math.PI
            out[bid] = radius * cos(angle) to radius * sin(angle)
        }
    }
    return out
}

/**
 * 多书图谱的簇半径：书越多 → 半径越大，但有上下限。
 *   - 1 本 → 0（中心单点）
 *   - 常规 → sqrt(n) 缩放，最小 150 / 最大 420
 */
internal fun clusterRadiusFor(bookCount: Int): Double =
    when {
        bookCount <= 1 -> 0.0
        else -> min(420.0, max(150.0, kotlin.math.sqrt(bookCount.toDouble()) * 108.0))
    }

/** 节点半径：5 + importance · 7。 */
internal fun nodeRadius(node: KnowledgeNode): Double = 5.0 + node.importance.clamp01() * 7.0
