package com.fenroza.feature.insight

/** 节点在屏幕上的坐标与半径。 */
data class ScreenNode(val point: GraphPoint, val x: Float, val y: Float, val r: Float)
