/*
 * Serializable concept record whose defaults let absent keys decode as empty or zero.
 */
package com.fenroza.core.model

import kotlinx.serialization.Serializable

@Serializable
data class TopConcept(
    val name: String = "",
    val degree: Int = 0,
    val weight: Double = 0.0,
    val importance: Double = 0.0
)
