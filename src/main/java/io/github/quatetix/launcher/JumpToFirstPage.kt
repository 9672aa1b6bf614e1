package io.github.quatetix.launcher

import androidx.compose.foundation.pager.PagerState
import kotlinx.coroutines.CoroutineScope

/**
 * Jumps to the first page at once, with no animation.
 */
internal fun jumpToFirstPage(pager: PagerState): suspend CoroutineScope.() -> Unit = {
    pager.scrollToPage(0)
}
