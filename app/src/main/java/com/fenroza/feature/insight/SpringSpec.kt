package com.fenroza.feature.insight

/** 弹簧的静态参数：目标距离与系数 k。 */
internal data class SpringSpec(val targetDist: Double, val k: Double)
