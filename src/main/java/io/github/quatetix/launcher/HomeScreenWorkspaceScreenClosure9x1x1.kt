package io.github.quatetix.launcher

import androidx.compose.foundation.pager.PagerState
import kotlinx.coroutines.CoroutineScope

/**
 * Jumps to the first page at once, with no animation.
 */
internal fun HomeScreenWorkspaceScreenClosure9x1x1(pager: PagerState): suspend CoroutineScope.() -> Unit = {
    pager.scrollToPage(0)
}
