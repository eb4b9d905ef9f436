/*
 * Adapts an item key function to index lookups via items[index].
 */
package com.fenroza.feature.chat

internal class IndexedKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])!!
}
