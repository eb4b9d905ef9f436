/*
 * Turns a list index into the key computed for that excerpt card.
 */
package com.fenroza.feature.excerpt

private class CardItemsKey(
    private val key: (item: Any) -> Any,
    private val items: List<ExcerptCardState>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
