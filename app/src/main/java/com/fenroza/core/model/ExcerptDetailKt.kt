/*
 * Turns raw excerpt fields into display text, a page label and the tags a reader should see,
 * returning empty results rather than null.
 */
@file:JvmName("ExcerptDetailKt")

package com.fenroza.core.model

/**
 * Strips a leading "p." / "P." marker and renders the page as a label;
 * returns an empty string when no page number is left.
 */
fun formatPageLabel(pageNum: String?): String {
    val page = pageNum?.trim().orEmpty()
    if (page.isEmpty()) return ""
    // Both prefixes are removed in turn and then trimmed, so " p. 12 " gives "12", while "p."
    // alone leaves nothing and returns empty below.
    val clean = page.removePrefix("p.").removePrefix("P.").trim()
    if (clean.isEmpty()) return ""
    return "第 $clean 页"
}

/**
 * Normalizes tags (trimmed, without a leading `#`), drops empty and
 * internal ones such as `__...`, `source:...`, `weread...` or `extracted`,
 * and removes duplicates.
 */
fun visibleExcerptTags(tags: List<String>): List<String> {
    // Trimming again after dropping "#" makes " # a " and "a" the same tag, and distinct keeps
    // first-seen order.
    return tags
        .map { tag -> tag.trim().removePrefix("#").trim() }
        .filter { tag ->
            tag.isNotEmpty() && !isInternalTag(tag)
        }
        .distinct()
}

private fun isInternalTag(tag: String): Boolean {
    // Lowercasing makes every check case-insensitive, so "WeRead" and "Extracted" count as
    // internal too.
    val t = tag.lowercase()
    return t.startsWith("__") ||
        t.startsWith("weread") ||
        t.startsWith("source:") ||
        t == "extracted"
}
