package io.github.quatetix.launcher

import androidx.compose.runtime.MutableState

internal class CollapseThenMenu(
    private val onMenu: (AppEntry) -> Unit,
    private val expanded: MutableState<String?>,
) : (AppEntry) -> Unit {
    /**
     * Collapses the expanded folder before showing the app's menu, so only the menu stays open.
     */
    override fun invoke(entry: AppEntry) {
        expanded.value = null
        onMenu(entry)
    }
}
