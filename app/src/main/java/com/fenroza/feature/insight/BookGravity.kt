/*
 * Spring constants that pull each non-book node toward its anchor book node.
 */
package com.fenroza.feature.insight

/**
 * 非书节点被拉向所属书节点（anchor）的弹簧参数：
 *   [DIST] —— 静止距离
 *   [K]    —— 刚度
 */
object BookGravity {
    const val K: Double = 0.10

    const val DIST: Double = 120.0
}
