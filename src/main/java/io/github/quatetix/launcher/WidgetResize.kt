package io.github.quatetix.launcher

/**
 * Keeps the size at drag start beside the live preview so a cancel can return to it.
 */
data class WidgetResize(val start: Placement, val preview: Placement)
