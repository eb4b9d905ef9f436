/*
 * Serializable record pairing a question name with its summary.
 */
package com.fenroza.core.model

import kotlinx.serialization.Serializable

/**
 * Empty-string defaults let decoding succeed when either JSON key is absent.
 */
@Serializable
data class UnresolvedQuestion(
    val name: String = "",
    val summary: String = "",
)
