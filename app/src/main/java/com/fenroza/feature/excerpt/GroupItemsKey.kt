/*
 * Turns a list index into the key computed for that group.
 */
package com.fenroza.feature.excerpt

private class GroupItemsKey(
    private val key: (item: Any) -> Any,
    private val items: List<BookGroupState>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
