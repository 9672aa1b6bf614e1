/*
 * Turns a drag on one resize edge into whole-cell resize previews, then commits or cancels when
 * the gesture ends. The placement and the callbacks are read through State, so each drag uses
 * their newest values without restarting the gesture detector.
 */
package io.github.quatetix.launcher

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.roundToInt

internal class ResizeDragHandler(
    private val latest: State<Placement>,
    private val preview: State<(Placement) -> Unit>,
    private val commit: State<() -> Unit>,
    private val cancel: State<() -> Unit>,
    private val horizontal: Boolean,
    private val cellWidth: Float,
    private val cellHeight: Float,
    private val edge: ResizeEdge,
    private val limits: ResizeLimits,
    private val columns: Int
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // The start is taken again at every drag start, so each delta is measured from the
        // placement that this drag began at.
        var start = latest.value
        var total = Offset.Zero
        detectDragGestures(
            onDragStart = {
                start = latest.value
                total = Offset.Zero
                preview.value(start)
            },
            onDragEnd = { commit.value() },
            onDragCancel = { cancel.value() }
        ) { change, drag ->
            change.consume()
            total += drag
            val cell = if (horizontal) cellWidth else cellHeight
            // The accumulated offset in cells along the handled axis. For example, total.x of 130
            // px with a cellWidth of 100 gives 1.3, which rounds to 1 cell.
            val delta = (if (horizontal) total.x else total.y) / cell
            preview.value(resizePreview(start, edge, delta.roundToInt(), limits, columns))
        }
    }
}
