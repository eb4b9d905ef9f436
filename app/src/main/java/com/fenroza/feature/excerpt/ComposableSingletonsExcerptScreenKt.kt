/*
 * Holds two lazy-list item lambdas that each draw LoadingRow, stored once as object fields so the
 * same instance is reused.
 */
package com.fenroza.feature.excerpt

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal object ComposableSingletonsExcerptScreenKt {
    internal val byBookLoadingRow: @Composable LazyItemScope.() -> Unit =
        { LoadingRow() }

    internal val listLoadingRow: @Composable LazyItemScope.() -> Unit =
        { LoadingRow() }
}
