package io.github.quatetix.launcher

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/** Maps a grid index to the span of the item at that index. */
class FolderSheetSpanAt(
    private val span: LazyGridItemSpanScope.(String) -> GridItemSpan,
    private val items: List<String>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * Span is computed from the member id, so reordering items moves spans with them. Index out of
     * range throws.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = scope.span(items[index])
}
