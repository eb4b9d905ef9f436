/*
 * Stand-in for Readium (org.readium.r2.*), which the package registry here doesn't serve; it holds
 * only the members the app calls. A Locator is a reading position: the chapter's href and title, and
 * where in it (progression) and in the whole book (totalProgression), each a fraction from 0 to 1.
 * Its JSON form (org.json) is what the app stores and gives back to reopen at that position.
 */
package org.readium.r2.shared.publication

import org.json.JSONObject

data class Locator(
    val href: String,
    val mediaType: String,
    val title: String? = null,
    val locations: Locations = Locations(),
) {
    data class Locations(
        val progression: Double? = null,
        val totalProgression: Double? = null,
    ) {
        internal fun toJSON(): JSONObject = JSONObject().apply {
            progression?.let { put("progression", it) }
            totalProgression?.let { put("totalProgression", it) }
        }

        companion object {
            internal fun fromJSON(json: JSONObject?): Locations = Locations(
                progression = json?.optDoubleOrNull("progression"),
                totalProgression = json?.optDoubleOrNull("totalProgression"),
            )
        }
    }

    /** {"href", "type", "title"?, "locations": {"progression"?, "totalProgression"?}} */
    fun toJSON(): JSONObject = JSONObject().apply {
        put("href", href)
        put("type", mediaType)
        title?.let { put("title", it) }
        put("locations", locations.toJSON())
    }

    companion object {
        /** The locator in [json], or null when it has no href. */
        fun fromJSON(json: JSONObject?): Locator? {
            val href = json?.optStringOrNull("href")?.takeIf { it.isNotEmpty() } ?: return null
            return Locator(
                href = href,
                mediaType = json.optStringOrNull("type") ?: "application/xhtml+xml",
                title = json.optStringOrNull("title"),
                locations = Locations.fromJSON(json.optJSONObject("locations")),
            )
        }
    }
}

private fun JSONObject.optStringOrNull(name: String): String? =
    if (has(name) && !isNull(name)) optString(name) else null

private fun JSONObject.optDoubleOrNull(name: String): Double? =
    if (has(name) && !isNull(name)) optDouble(name).takeUnless { it.isNaN() } else null
