package io.github.quatetix.launcher

import kotlinx.coroutines.CoroutineScope

internal class DiscoverApps(
    private val model: LauncherModel,
) : suspend (CoroutineScope) -> Pair<List<AppEntry>, Boolean> {
    /**
     * Returns discoverApps' pair unchanged; the scope is not used.
     */
    override suspend fun invoke(scope: CoroutineScope): Pair<List<AppEntry>, Boolean> = model.discoverApps()
}
