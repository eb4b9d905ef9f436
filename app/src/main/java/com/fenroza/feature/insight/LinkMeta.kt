package com.fenroza.feature.insight

/** 边的静态参数。 */
internal data class LinkMeta(val dist: Double, val k: Double)
