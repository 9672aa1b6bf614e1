package io.github.quatetix.launcher

import androidx.compose.foundation.pager.PagerState
import kotlinx.coroutines.CoroutineScope

/**
 * Animates the pager to the given page when launched in a coroutine.
 */
internal fun animateToPage(
    pager: PagerState,
    page: Int,
): suspend CoroutineScope.() -> Unit = {
    pager.animateScrollToPage(
        page = page,
    )
}
