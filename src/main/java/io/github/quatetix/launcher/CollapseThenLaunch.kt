package io.github.quatetix.launcher

import androidx.compose.runtime.MutableState

internal class CollapseThenLaunch(
    private val onLaunch: (AppEntry) -> Unit,
    private val expanded: MutableState<String?>,
) : (AppEntry) -> Unit {
    /**
     * Collapses the expanded folder before launching, so it is closed once the app starts.
     */
    override fun invoke(entry: AppEntry) {
        expanded.value = null
        onLaunch(entry)
    }
}
