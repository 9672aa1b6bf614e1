/*
 * Turns a per-entry grid span function into one taking the span scope and an index, passing the
 * scope through unchanged alongside items[index].
 */
package io.github.quatetix.launcher

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class ItemSpanAt(
    private val span: (LazyGridItemSpanScope, AppEntry) -> GridItemSpan,
    private val items: List<AppEntry>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The index must be within items, or List.get throws.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
