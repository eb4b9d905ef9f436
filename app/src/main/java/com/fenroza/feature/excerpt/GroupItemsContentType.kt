/*
 * Maps an index to the possibly null content type of that group.
 */
package com.fenroza.feature.excerpt

private class GroupItemsContentType(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<BookGroupState>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
