/*
 * Draws one app tile of a lazy grid, chosen by index from items, handing it launch and menu
 * callbacks wrapped by CollapseThenLaunch and CollapseThenMenu together with the shared expanded
 * state.
 */
package io.github.quatetix.launcher

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

private class AppLibraryAppItem(
    private val items: List<AppEntry>,
    private val onLaunch: (AppEntry) -> Unit,
    private val onMenu: (AppEntry) -> Unit,
    private val drag: HomeDrag,
    private val expanded: MutableState<String?>,
) {
    @Composable
    operator fun LazyGridItemScope.invoke(index: Int) {
        // The index must lie within items, or List.get throws.
        val app = items[index]
        // The wrappers are remembered per callback instance, so they are rebuilt only when
        // onLaunch or onMenu changes; expanded is captured when each wrapper is first made.
        AppTile(
            app,
            Modifier.fillMaxWidth(),
            remember(onLaunch) { CollapseThenLaunch(onLaunch, expanded) },
            remember(onMenu) { CollapseThenMenu(onMenu, expanded) },
            drag = drag,
        )
    }
}
