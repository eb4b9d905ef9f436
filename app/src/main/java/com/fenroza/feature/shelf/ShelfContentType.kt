/*
 * Turns a per-item content-type function into an index-based one, so grid items that share a type
 * can reuse compositions.
 */
package com.fenroza.feature.shelf

import com.fenroza.core.model.ShelfItem

/** 网格项 contentType：按下标取项后交给 contentType 函数。 */
class ShelfContentType(
    private val contentType: (ShelfItem) -> Any?,
    private val items: List<ShelfItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
