/*
 * Sorts nodes of type "Book" ahead of every other node type.
 */
package com.fenroza.feature.insight

class BookTypeComparator : Comparator<ScreenNode> {
    override fun compare(o1: ScreenNode, o2: ScreenNode): Int =
        compareValues(o2.point.node.type == "Book", o1.point.node.type == "Book")
}
