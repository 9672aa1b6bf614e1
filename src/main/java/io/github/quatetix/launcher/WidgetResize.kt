/*
 * Computes, checks and applies widget resizes on the home grid, and draws the handles that drive
 * them. resizeLimits gives the allowed cell range for a key. resizePreview turns a drag along one
 * edge into a candidate Placement clamped to those limits and the grid. resizeFits tests that
 * candidate against the grid bounds and other positions, and resized commits it to the
 * preferences. ResizeHandles passes each drag to a ResizeDragHandler, which reports previews,
 * commits and cancels back through callbacks.
 */
package io.github.quatetix.launcher

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * The placement a resize began from, paired with the placement currently being previewed.
 */
data class WidgetResize(val start: Placement, val preview: Placement)


fun LauncherPreferences.resizeLimits(key: String): ResizeLimits {
    /**
     * A placed widget takes its limits from its stored entry, with the maxima clamped to the
     * current column count and HOME_ROWS.
     */
    widgets.firstOrNull { it.key == key }?.let { return ResizeLimits(it.minWidth,it.maxWidth.coerceAtMost(columns),it.minHeight,it.maxHeight.coerceAtMost(HOME_ROWS),it.resizeX,it.resizeY) }
    /**
     * Any key that is not a widget must be a builtin; otherwise this throws
     * IllegalArgumentException.
     */
    require(builtins.any { it.key == key })
    /**
     * Builtins may span 2 to all columns and 1 to 2 rows.
     */
    return ResizeLimits(2,columns,1,2)
}
// Dragging the left or top edge keeps the opposite edge in place.
fun resizePreview(start: Placement, edge: ResizeEdge, cells: Int, limits: ResizeLimits, columns: Int): Placement = when (edge) {
    // On an axis that cannot resize, the start placement comes back unchanged.
    ResizeEdge.Left -> if (!limits.horizontal) start else {
        // The width is capped at column + width so the left edge cannot pass column 0. For
        // example, column 3, width 2 and cells -2 give width 4, column 1, and the right edge stays
        // at 5.
        val width = (start.width - cells).coerceIn(limits.minWidth, minOf(limits.maxWidth, start.column + start.width))
        start.copy(column = start.column + start.width - width, width = width)
    }
    // The cap of columns - column keeps the right edge inside the grid.
    ResizeEdge.Right -> if (!limits.horizontal) start else start.copy(width = (start.width + cells).coerceIn(limits.minWidth, minOf(limits.maxWidth, columns - start.column)))
    ResizeEdge.Top -> if (!limits.vertical) start else {
        // The cap of row + height stops the top edge at row 0, and the row shifts so the bottom
        // stays put.
        val height = (start.height - cells).coerceIn(limits.minHeight, minOf(limits.maxHeight, start.row + start.height))
        start.copy(row = start.row + start.height - height, height = height)
    }
    // The cap of HOME_ROWS - row keeps the bottom edge on the page.
    ResizeEdge.Bottom -> if (!limits.vertical) start else start.copy(height = (start.height + cells).coerceIn(limits.minHeight, minOf(limits.maxHeight, HOME_ROWS - start.row)))
}
/**
 * The widget's own entry is skipped, so its old placement never blocks its new one.
 */
fun LauncherPreferences.resizeFits(position: Placement): Boolean =
    position.column >= 0 && position.row >= 0 && position.column + position.width <= columns && position.row + position.height <= HOME_ROWS && positions.none { it.key != position.key && it.overlaps(position) }
fun LauncherPreferences.resized(position: Placement): LauncherPreferences {
    // Throws NoSuchElementException if the key has no placement.
    val old = positions.first { it.key == position.key }
    val limits = resizeLimits(position.key)
    // The page must not change, and the size must stay within the limits. An axis that cannot
    // resize must keep both its size and its offset.
    require(position.page == old.page && position.width in limits.minWidth..limits.maxWidth && position.height in limits.minHeight..limits.maxHeight && (limits.horizontal || position.width == old.width && position.column == old.column) && (limits.vertical || position.height == old.height && position.row == old.row)) { "This widget does not support that resize." }
    // Collisions get a separate message from limit violations, so the user learns to move items
    // rather than pick another size.
    require(resizeFits(position)) { "Move nearby items to make room before resizing." }
    // The new size is written to whichever of widgets and builtins holds the key, and the
    // placement is replaced. All other entries are kept as they are.
    return copy(widgets = widgets.map { if (it.key == position.key) it.copy(width = position.width, height = position.height) else it },positions = positions.map { if (it.key == position.key) position else it }, builtins = builtins.map { if (it.key == position.key) it.copy(width = position.width, height = position.height) else it })
}

@Composable fun ResizeHandles(position:Placement,limits:ResizeLimits,columns:Int,cancelKey:Int,cellWidth:Float,cellHeight:Float,resizing:Boolean,valid:Boolean,onPreview:(Placement)->Unit,onCommit:()->Unit,onCancel:()->Unit){
    // State holders let the long-lived pointer handler read the latest callbacks and position
    // without restarting on every recomposition.
    val previewAction=rememberUpdatedState(onPreview);val commitAction=rememberUpdatedState(onCommit);val cancelAction=rememberUpdatedState(onCancel);val currentPosition=rememberUpdatedState(position)
    // The border and handles turn to the error colour while the preview does not fit.
    val color=if(valid)MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error
    Box(Modifier.fillMaxSize().border(2.dp,color,RoundedCornerShape(20.dp))){
        // While resizing, the current size in cells is shown in the centre.
        if(resizing)Text("${position.width} × ${position.height}",Modifier.align(Alignment.Center).background(MaterialTheme.colorScheme.surface,RoundedCornerShape(8.dp)).padding(6.dp),color=color,style=MaterialTheme.typography.labelSmall)
        // Only edges on a resizable axis get a handle, so a fixed widget shows just the border.
        val applicableEdges=ResizeEdge.entries.filter{if(it==ResizeEdge.Left||it==ResizeEdge.Right) limits.horizontal else limits.vertical}
        applicableEdges.forEach{edge->
            val horizontal=edge==ResizeEdge.Left||edge==ResizeEdge.Right
            val alignment=when(edge){ResizeEdge.Left->Alignment.CenterStart;ResizeEdge.Right->Alignment.CenterEnd;ResizeEdge.Top->Alignment.TopCenter;ResizeEdge.Bottom->Alignment.BottomCenter}
            val handle=Modifier.align(alignment).size(32.dp).testTag("resize:${position.key}:${edge.name}").semantics{contentDescription="Drag ${edge.name.lowercase()} edge to resize widget; tap widget for size buttons"}
            // The keys hold position.key, not the position, so moving previews do not restart the
            // gesture. Changing cancelKey does restart the pointer coroutine, which drops any drag
            // in progress.
            val dragKeys=arrayOf(position.key,edge,limits,columns,cancelKey,cellWidth,cellHeight)
            // Keyed on the State objects rather than their values, so the handler survives
            // callback and position updates.
            val resizeHandler=remember(currentPosition,previewAction,commitAction,cancelAction,horizontal,cellWidth,cellHeight,edge,limits,columns){ResizeDragHandler(currentPosition,previewAction,commitAction,cancelAction,horizontal,cellWidth,cellHeight,edge,limits,columns)}
            // Left and right handles draw a tall 5×18 dp bar, while top and bottom handles draw a
            // wide 18×5 dp bar.
            Box(handle.pointerInput(*dragKeys,block=resizeHandler),contentAlignment=Alignment.Center){Box(Modifier.size(if(horizontal)5.dp else 18.dp,if(horizontal)18.dp else 5.dp).background(color,RoundedCornerShape(5.dp)))}
        }
    }
}
