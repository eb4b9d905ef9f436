/*
 * Groups optional sync results for each module; each defaults to null, so absent modules still
 * deserialize.
 */
package com.fenroza.core.model

import kotlinx.serialization.Serializable

@Serializable
data class WereadSyncModules(
    val books: WereadModuleResult? = null,
    val progress: WereadModuleResult? = null,
    val notes: WereadModuleResult? = null,
    val time: WereadModuleResult? = null,
)
