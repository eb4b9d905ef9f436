/*
 * Serializable per-state shelf counts; any count missing from the input decodes as zero.
 */
package com.fenroza.core.model

import kotlinx.serialization.Serializable

@Serializable
data class ShelfStats(
    val want: Int = 0,
    val reading: Int = 0,
    val done: Int = 0,
    val total: Int = 0,
)
