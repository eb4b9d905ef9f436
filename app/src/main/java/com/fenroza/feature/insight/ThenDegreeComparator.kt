/*
 * Breaks ties left by the previous comparator by ordering higher-degree nodes first.
 */
package com.fenroza.feature.insight

class ThenDegreeComparator(private val previous: Comparator<ScreenNode>) : Comparator<ScreenNode> {
    override fun compare(o1: ScreenNode, o2: ScreenNode): Int =
        previous.compare(o1, o2).takeIf { it != 0 }
            ?: compareValues(o2.point.node.degree, o1.point.node.degree)
}
