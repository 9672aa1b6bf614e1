package io.github.quatetix.launcher

import androidx.compose.foundation.pager.PagerState
import kotlinx.coroutines.CoroutineScope

/**
 * Animated return to the first page.
 */
internal fun animateToFirstPage(pager: PagerState): suspend CoroutineScope.() -> Unit = {
    pager.animateScrollToPage(0)
}
