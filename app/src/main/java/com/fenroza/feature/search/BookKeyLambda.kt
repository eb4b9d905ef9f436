/*
 * Maps an index to the key of the book at that position.
 */
package com.fenroza.feature.search

import com.fenroza.core.model.BookInfo

class BookKeyLambda(
    private val key: (BookInfo) -> Any,
    private val items: List<BookInfo>,
) : (Int) -> Any {
    override fun invoke(it: Int): Any = key(items[it])
}
