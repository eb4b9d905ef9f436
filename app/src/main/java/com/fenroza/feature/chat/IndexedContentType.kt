/*
 * Adapts an item content-type function to index lookups, reading items[index] each call.
 */
package com.fenroza.feature.chat

internal class IndexedContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
