/*
 * Maps an index to its book's content type; indices outside items throw.
 */
package com.fenroza.feature.search

import com.fenroza.core.model.BookInfo

class BookContentTypeLambda(
    private val contentType: (BookInfo) -> Any?,
    private val items: List<BookInfo>,
) : (Int) -> Any? {
    override fun invoke(it: Int): Any? = contentType(items[it])
}
