/*
 * Converts an app widget provider's pixel size hints into grid cell counts and resize limits for a
 * WidgetEntry. widgetEntry derives the cell size from the grid, turns min, max and target sizes
 * into cells with the padding and WIDGET_CELL_INSET added, and clamps the results to the grid.
 * withCurrentLimits merges freshly computed limits into a stored entry without making its current
 * size invalid.
 */
package io.github.quatetix.launcher

import android.appwidget.AppWidgetProviderInfo
import android.graphics.Rect
import kotlin.math.ceil

/**
 * Extra dp added to every converted size.
 */
const val WIDGET_CELL_INSET = 8f

fun widgetEntry(
    provider: WidgetProvider,
    id: Int,
    grid: WidgetGrid,
    density: Float,
    padding: Rect
): WidgetEntry {
    // A non-positive density would break the pixel-to-dp division in cells.
    require(density.isFinite() && density > 0f)
    val info = provider.info
    val cellWidth = grid.width / grid.columns.toFloat()
    val cellHeight = grid.height / HOME_ROWS
    val horizontal = padding.left + padding.right
    val vertical = padding.top + padding.bottom
    val resizeX = info.resizeMode and AppWidgetProviderInfo.RESIZE_HORIZONTAL != 0
    val resizeY = info.resizeMode and AppWidgetProviderInfo.RESIZE_VERTICAL != 0
    // Whole grid cells needed for a pixel size, with padding and the cell inset added.
    fun cells(
        value: Int,
        cell: Float,
        inset: Int
    ): Int = ceil((value / density + inset / density + WIDGET_CELL_INSET) / cell)
        .toInt()
        .coerceAtLeast(1)
    // A positive minResizeWidth is used only when horizontal resize is allowed, and never above
    // minWidth.
    val minX = info.minResizeWidth.takeIf { resizeX && info.minResizeWidth > 0 }
        ?.coerceAtMost(info.minWidth) ?: info.minWidth
    val minY = info.minResizeHeight.takeIf { resizeY && info.minResizeHeight > 0 }
        ?.coerceAtMost(info.minHeight) ?: info.minHeight
    // For example, density 2, value 220, inset 16 and cell 80 give (110 + 8 + 8) / 80 = 1.575,
    // which rounds up to 2 cells.
    val minWidth = cells(minX, cellWidth, horizontal)
    val minHeight = cells(minY, cellHeight, vertical)
    // Throws if even the minimum size does not fit the grid.
    require(minWidth <= grid.columns && minHeight <= HOME_ROWS) {
        "This widget needs a larger grid than this Home supports."
    }
    // A maximum of zero means no limit, so the whole grid is allowed.
    val maxWidth = info.maxResizeWidth.takeIf { it > 0 }
        ?.let { cells(it, cellWidth, horizontal).coerceAtMost(grid.columns) } ?: grid.columns
    val maxHeight = info.maxResizeHeight.takeIf { it > 0 }
        ?.let { cells(it, cellHeight, vertical).coerceAtMost(HOME_ROWS) } ?: HOME_ROWS
    // targetCellWidth is already in cells and is used as is. Without it, the size is derived from
    // minWidth. The maximum is raised to the minimum so coerceIn always gets a valid range.
    val width = (info.targetCellWidth.takeIf { it > 0 }
        ?: cells(info.minWidth, cellWidth, horizontal)).coerceIn(minWidth, maxWidth.coerceAtLeast(minWidth))
    val height = (info.targetCellHeight.takeIf { it > 0 }
        ?: cells(info.minHeight, cellHeight, vertical)).coerceIn(minHeight, maxHeight.coerceAtLeast(minHeight))
    return WidgetEntry(
        id = id,
        provider = info.provider.flattenToString(),
        serial = provider.serial,
        label = provider.label,
        width = width,
        height = height,
        minWidth = minWidth,
        minHeight = minHeight,
        maxWidth = maxWidth.coerceAtLeast(minWidth),
        maxHeight = maxHeight.coerceAtLeast(minHeight),
        resizeX = resizeX,
        resizeY = resizeY
    )
}

fun WidgetEntry.withCurrentLimits(current: WidgetEntry): WidgetEntry {
    // Only an entry for the same id, provider and serial may be merged.
    require(id == current.id && provider == current.provider && serial == current.serial)
    // The limits widen to include the stored size, so an entry stays valid if the provider narrows
    // its range. The label and resize flags follow the current entry.
    return copy(
        label = current.label,
        minWidth = minOf(current.minWidth, width),
        minHeight = minOf(current.minHeight, height),
        maxWidth = maxOf(current.maxWidth, width),
        maxHeight = maxOf(current.maxHeight, height),
        resizeX = current.resizeX,
        resizeY = current.resizeY
    )
}
