/*
 * Serializable record of a name with its count and percentage.
 */
package com.fenroza.core.model

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding accepts input that omits any of them.
 */
@Serializable
data class DomainStat(
    val name: String = "",
    val count: Int = 0,
    val percent: Double = 0.0,
)
