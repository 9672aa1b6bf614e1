package io.github.quatetix.launcher

import androidx.compose.foundation.gestures.ScrollScope

/** Scrolls the grid by an explicit delta. */
internal class FolderGridScrollBy(private val delta: Float) : suspend (ScrollScope) -> Unit {
    override suspend fun invoke(scope: ScrollScope) {
        // The delta is in pixels; scrollBy returns the distance actually consumed, which is
        // ignored here.
        scope.scrollBy(delta)
    }
}
