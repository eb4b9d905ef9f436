/*
 * Breaks ties left by the previous comparator by placing higher-importance nodes first.
 */
package com.fenroza.feature.insight

class ThenImportanceComparator(private val previous: Comparator<ScreenNode>) : Comparator<ScreenNode> {
    override fun compare(o1: ScreenNode, o2: ScreenNode): Int =
        previous.compare(o1, o2).takeIf { it != 0 }
            ?: compareValues(o2.point.node.importance, o1.point.node.importance)
}
