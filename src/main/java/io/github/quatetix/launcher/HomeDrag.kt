package io.github.quatetix.launcher

import android.content.ClipData
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.graphics.RectF
import android.view.DragEvent
import android.view.View

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap

internal class HomeDrag {
    var workspace: Rect? = null
    var folderArea: Rect? = null
    var folderGridArea: Rect? = null
    val targets = mutableMapOf<String, Pair<Rect, DropTarget>>()

    var key: String? by mutableStateOf(null)
    var target: DropTarget? by mutableStateOf(null)
    var folderReady by mutableStateOf(false)
    var edge by mutableIntStateOf(0)
    var point by mutableStateOf<Offset?>(null)
    var onStart: () -> Unit = {}
    var onWorkspaceStart: () -> Unit = {}
    var onDrop: (String, DropTarget, Boolean) -> Unit = { _, _, _ -> }

    /**
     * Member cells win over folder cells, which win over plain cells, when hit areas overlap.
     */
    private fun locate(value: Offset): DropTarget? {
        // While a folder is open, only its member cells inside the folder grid accept drops.
        val open = folderArea?.contains(value) == true
        // A point in the open folder but outside its grid, such as the header, accepts no drop.
        if (open && folderGridArea?.contains(value) != true) return null
        return value.let { point ->
            targets.values
                .filter { (area, resolved) ->
                    area.contains(point) && if (open) resolved.member != null else resolved.member == null
                }
                .minByOrNull { (_, resolved) ->
                    when {
                        resolved.member != null -> 0
                        resolved.folder != null -> 1
                        else -> 2
                    }
                }
                ?.second
        }
    }

    fun start(
        view: View,
        id: String,
        label: String,
        icon: ImageBitmap?,
    ) {
        val scale = view.resources.displayMetrics.density
        // The shadow is a 76 dp square held at its centre, so the finger stays in the middle of
        // the dragged item.
        val size = (76 * scale).toInt()
        val shadow = object : View.DragShadowBuilder() {
            override fun onProvideShadowMetrics(
                outShadowSize: Point,
                outShadowTouchPoint: Point,
            ) {
                outShadowSize.set(size, size)
                outShadowTouchPoint.set(size / 2, size / 2)
            }

            override fun onDrawShadow(canvas: Canvas) {
                val paint = Paint(Paint.ANTI_ALIAS_FLAG)
                paint.color = 0xFF456DE6.toInt()
                canvas.drawRoundRect(
                    0f,
                    0f,
                    size.toFloat(),
                    size.toFloat(),
                    18 * scale,
                    18 * scale,
                    paint
                )
                // An icon fills the square with an 8 dp inset; without one, the first two
                // characters of the label are drawn in white.
                if (icon != null) {
                    val inset = 8 * scale
                    canvas.drawBitmap(
                        icon.asAndroidBitmap(),
                        null,
                        RectF(
                            inset,
                            inset,
                            size - inset,
                            size - inset
                        ),
                        paint
                    )
                    return
                }
                paint.color = Color.WHITE
                paint.textSize = 24 * scale
                paint.textAlign = Paint.Align.CENTER
                canvas.drawText(label.take(2).uppercase(), size / 2f, size * 0.61f, paint)
            }
        }
        // State is set and callbacks run only when the platform accepted the drag; a refused drag
        // leaves key null.
        if (
            view.startDragAndDrop(
                ClipData.newPlainText("Aurora home item", ""),
                shadow,
                DragPayload(this, id),
                0,
            )
        ) {
            key = id
            onStart()
            onWorkspaceStart()
        }
    }

    /**
     * Events whose local state belongs to another HomeDrag or to no payload return false, so this
     * instance ignores drags it did not start.
     */
    fun event(event: DragEvent) =
        (event.localState as? DragPayload)?.takeIf { it.owner === this }?.let { payload ->
            when (event.action) {
                DragEvent.ACTION_DRAG_LOCATION -> {
                    val location = Offset(event.x, event.y)
                    point = location
                    target = locate(location)
                    val bounds = workspace
                    // edge is -1 or 1 within 28 pixels of the workspace's left or right side and
                    // only between its top and bottom; it is 0 otherwise or with no workspace.
                    edge = when {
                        bounds == null || location.y !in bounds.top..bounds.bottom -> 0
                        location.x < bounds.left + 28f -> -1
                        location.x > bounds.right - 28f -> 1
                        else -> 0
                    }
                }

                DragEvent.ACTION_DROP -> {
                    // The drop target is found again from the drop point; the folder flag is
                    // passed only when folderReady is set and the result equals the last hovered
                    // target.
                    locate(Offset(event.x, event.y))?.let { resolved ->
                        onDrop(payload.key, resolved, folderReady && resolved == target)
                    }
                }

                DragEvent.ACTION_DRAG_EXITED -> {
                    target = null
                    edge = 0
                }

                // Ending clears all drag state whether or not a drop happened.
                DragEvent.ACTION_DRAG_ENDED -> {
                    key = null
                    target = null
                    folderReady = false
                    edge = 0
                    point = null
                }
            }
            true
        } ?: false
}
