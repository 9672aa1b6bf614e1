package io.github.quatetix.launcher

/**
 * A widget awaiting setup on a page, starting at "bind".
 */
data class PendingWidget(
    val widget: WidgetEntry,
    val page: Int,
    val stage: String = "bind",
)
