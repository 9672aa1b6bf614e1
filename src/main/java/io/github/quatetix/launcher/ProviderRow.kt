/*
 * Draws the lazy-list row at an index as a preview of that provider, passing on the controller,
 * page and dismiss callback.
 */
package io.github.quatetix.launcher

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class ProviderRow(
    private val items: List<WidgetProvider>,
    private val controller: WidgetHostController?,
    private val page: Int,
    private val dismiss: () -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val provider = items[index]
        // The controller must be non-null by the time a row is drawn; a null one throws here.
        ProviderPreview(provider, controller!!, page, dismiss)
    }
}
