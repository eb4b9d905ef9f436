/*
 * Serializable snapshot of a sync run; snake_case keys such as started_at map to properties, and
 * missing fields decode as not running with null values.
 */
package com.fenroza.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WereadSyncStatus(
    val running: Boolean = false,
    @SerialName("last_sync_time") val lastSyncTime: String? = null,
    @SerialName("started_at") val startedAt: String? = null,
    @SerialName("finished_at") val finishedAt: String? = null,
    val modules: WereadSyncModules? = null,
)
