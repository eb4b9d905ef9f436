/*
 * Tuning constants for the force-directed layout in GraphSimulation, which reads them on every
 * step for pair repulsion, collision spacing, the pull toward the origin, velocity damping and the
 * distance cutoff.
 */
package com.fenroza.feature.insight

/**
 * 力导向布局参数：
 *   - [REPULSE]                全节点对之间的斥力常数（库仑）
 *   - [REPULSE_BOOK]           书-书排斥更重，防止整本书糊在一起
 *   - [GAP]                    节点半径之外的碰撞留白
 *   - [GAP_BOOK]               书-书之间的碰撞留白
 *   - [CENTER_PULL]            所有节点被拉向原点的微弱向心力
 *   - [DAMPING]                速度每步乘以该系数
 *   - [DISTANCE_MAX]           距离截断：超过此距离的节点对不计斥力
 */
object GraphForce {
    const val REPULSE: Double = 2_600.0
    const val REPULSE_BOOK: Double = 5_700.0
    const val GAP: Double = 34.0
    const val GAP_BOOK: Double = 52.0
    const val CENTER_PULL: Double = 0.0035
    const val DAMPING: Double = 0.82
    const val DISTANCE_MAX: Double = 620.0
}
