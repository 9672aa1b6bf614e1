/*
 * Wraps the controller's preview lookup for one provider as a suspend function; the coroutine
 * scope it receives is unused.
 */
package io.github.quatetix.launcher

import kotlinx.coroutines.CoroutineScope

internal class LoadPreview(
    private val controller: WidgetHostController,
    private val provider: WidgetProvider
) : suspend (CoroutineScope) -> WidgetPreview {
    override suspend fun invoke(scope: CoroutineScope): WidgetPreview = controller.preview(provider)
}
