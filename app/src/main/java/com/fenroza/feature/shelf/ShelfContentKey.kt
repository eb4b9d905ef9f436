/*
 * Turns a per-item key function into an index-based one over a fixed list.
 */
package com.fenroza.feature.shelf

import com.fenroza.core.model.ShelfItem

/** 书架网格项的 key：按下标取项后交给 key 函数。 */
class ShelfContentKey(
    private val key: (ShelfItem) -> Any,
    private val items: List<ShelfItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
