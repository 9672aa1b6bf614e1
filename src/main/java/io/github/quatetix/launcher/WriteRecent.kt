package io.github.quatetix.launcher

import kotlinx.coroutines.CoroutineScope

// Writes the recent-app ids through the model's store.
internal class WriteRecent(
    private val model: LauncherModel,
    private val ids: List<String>,
) : suspend (CoroutineScope) -> Boolean {
    /**
     * The result is the store's write result.
     */
    override suspend fun invoke(scope: CoroutineScope): Boolean = model.store.writeRecent(ids)
}
