/*
 * The disposal result that removes the area stored under its key from the shared map once the
 * effect is disposed.
 */
package io.github.quatetix.launcher

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.geometry.Rect

class RemoveGestureArea(
    private val areas: MutableMap<String, Rect>,
    private val key: String,
) : DisposableEffectResult {
    override fun dispose() {
        areas.remove(key)
    }
}
