/*
 * Turns a per-item span function into the index-based form a lazy grid span callback takes,
 * passing the scope through unchanged.
 */
package com.fenroza.feature.shelf

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import com.fenroza.core.model.ShelfItem

/** 按下标取项后计算其网格跨度。 */
class ShelfContentSpan(
    private val span: (LazyGridItemSpanScope, ShelfItem) -> GridItemSpan,
    private val items: List<ShelfItem>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * An index outside items makes the list lookup throw.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
