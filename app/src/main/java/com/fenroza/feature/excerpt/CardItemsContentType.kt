/*
 * Maps an index to the possibly null content type of that card.
 */
package com.fenroza.feature.excerpt

private class CardItemsContentType(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<ExcerptCardState>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
