/*
 * Holds any API response as a serializable envelope whose data may be absent, so callers check
 * isSuccess before reading data or the optional totals.
 */
package com.fenroza.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * FenroZa API envelope: { "code": 200, "msg": "", "data": {...} }
 *
 * Optional total fields:
 *  - [noteTotal]: read from the "note_total" JSON key
 *  - [highlightTotal]: read from the "highlight_total" JSON key
 */
@Serializable
data class ApiEnvelope<T>(
    val code: Int = 0,
    val msg: String = "",
    val data: T? = null,
    @SerialName("note_total") val noteTotal: Int? = null,
    @SerialName("highlight_total") val highlightTotal: Int? = null,
) {
    /**
     * Success means exactly code 200, so a reply that lacks the code key gets the default 0 and
     * counts as failure.
     */
    val isSuccess: Boolean get() = code == SUCCESS_CODE

    companion object {
        const val SUCCESS_CODE: Int = 200
    }
}
