/*
 * One node's mutable place in the force layout: world position, velocity, a pin flag while it is
 * dragged, and the index of the book it is pulled toward (-1 for none).
 */
package com.fenroza.feature.insight

import com.fenroza.core.model.KnowledgeNode

class GraphPoint(val node: KnowledgeNode) {
    var x: Double = 0.0
    var y: Double = 0.0
    var vx: Double = 0.0
    var vy: Double = 0.0
    var fixed: Boolean = false
    var anchor: Int = -1
}
