/*
 * Runs platform drag and drop for home items and turns drag events into Compose state. Composables
 * register each drop target's root bounds in targets; the host view's drag listener forwards
 * events to event, which resolves the pointer to a target, tracks screen-edge proximity and
 * reports the drop. rememberHomeDrag starts a folder-ready timer while a folder is hovered, so a
 * drop there can merge into it. homeDraggable adds accessibility actions and a pointer gesture
 * handler.
 */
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
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import kotlinx.coroutines.delay

class HomeDrag {
    var workspace: Rect? = null
    var folderArea: Rect? = null
    var folderGridArea: Rect? = null
    /**
     * Keyed by target id; dropTarget inserts and refreshes entries on layout and removes them on
     * dispose.
     */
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
     * Cells inside an open folder's grid accept only member targets, and outside the folder only
     * non-member targets count. Where several areas contain the point, a member beats a folder,
     * and a folder beats a plain cell.
     */
    private fun locate(value: Offset): DropTarget? {
        // While a folder is open, only its member cells inside the folder grid accept drops.
        val open = folderArea?.contains(value) == true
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
        // The shadow is a 76 dp square touched at its center; at density 2 it is 152 px, with the
        // icon inset 16 px.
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
                // With no icon the shadow shows the label's first two letters in white.
                canvas.drawText(label.take(2).uppercase(), size / 2f, size * 0.61f, paint)
            }
        }
        // key and the start callbacks change only when the system accepted the drag.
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
     * Only drags started by this instance are handled; true is returned for all their actions so
     * the view keeps getting events, and false leaves other drags alone.
     */
    fun event(event: DragEvent) =
        (event.localState as? DragPayload)?.takeIf { it.owner === this }?.let { payload ->
            when (event.action) {
                DragEvent.ACTION_DRAG_LOCATION -> {
                    val location = Offset(event.x, event.y)
                    point = location
                    target = locate(location)
                    val bounds = workspace
                    // edge is -1 or 1 within 28 px of the workspace's left or right side while the
                    // pointer is inside its vertical span, and 0 elsewhere.
                    edge = when {
                        bounds == null || location.y !in bounds.top..bounds.bottom -> 0
                        location.x < bounds.left + 28f -> -1
                        location.x > bounds.right - 28f -> 1
                        else -> 0
                    }
                }

                // The target is found again at the drop point; the merge flag is true only if the
                // folder wait finished and the drop lands on the hovered target.
                DragEvent.ACTION_DROP -> {
                    locate(Offset(event.x, event.y))?.let { resolved ->
                        onDrop(payload.key, resolved, folderReady && resolved == target)
                    }
                }

                DragEvent.ACTION_DRAG_EXITED -> {
                    target = null
                    edge = 0
                }

                // All shared state is cleared once the drag ends, whether or not a drop happened.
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


@Composable
fun rememberHomeDrag(): HomeDrag {
    val drag = remember { HomeDrag() }
    val view = LocalView.current
    // Drag events reach the HomeDrag through the host view's listener, installed again when the
    // view or the HomeDrag changes.
    DisposableEffect(view, drag) {
        view.setOnDragListener { _, event -> drag.event(event) }
        ClearDragListener(view)
    }
    // The effect restarts on each change of target or dragged key, resetting folderReady and
    // cancelling a pending wait. A folder that is not the dragged item becomes ready after 650 ms
    // of hover on it.
    LaunchedEffect(drag.target, drag.key) {
        drag.folderReady = false
        // A folder target other than the dragged item becomes ready after a short hover.
        if (drag.target?.folder != null && drag.target?.member == null &&
            drag.target?.folder != drag.key) {
            delay(650)
            drag.folderReady = true
        }
    }
    return drag
}
@Composable fun Modifier.dropTarget(drag: HomeDrag, id: String, target: DropTarget, center: Boolean = false) = run {
    DisposableEffect(id, target) { onDispose { drag.targets.remove(id) } }
    // Bounds are stored in root coordinates. A centered 100×100 area at the origin only accepts
    // within Rect(25, 15, 75, 75).
    onGloballyPositioned { coordinates ->
        val bounds = coordinates.boundsInRoot()
        // A centered target only reacts to the inner part of its bounds.
        drag.targets[id] = (if (center) Rect(
            bounds.left + (bounds.right - bounds.left) * .25f,
            bounds.top + (bounds.bottom - bounds.top) * .15f,
            bounds.right - (bounds.right - bounds.left) * .25f,
            bounds.bottom - (bounds.bottom - bounds.top) * .25f
        ) else bounds) to target
    }
}

@Composable
fun Modifier.homeDraggable(
    drag: HomeDrag,
    key: String,
    label: String,
    onMenu: () -> Unit,
    onClick: () -> Unit = onMenu,
    icon: ImageBitmap? = null,
    onHold: (() -> Unit)? = null,
): Modifier {
    val view = LocalView.current
    // Updated states let the semantics actions and the running gesture call the latest callbacks
    // without restarting pointer input.
    val menuState = rememberUpdatedState(onMenu)
    val clickState = rememberUpdatedState(onClick)
    val holdState = rememberUpdatedState(onHold)
    val itemModifier = semantics(mergeDescendants = true) {
        role = Role.Button
        onClick(label = "Open $label") {
            clickState.value()
            true
        }
        // The label depends on whether onHold was given at composition; the action runs the
        // current hold callback, or the menu when it is null.
        onLongClick(
            label = if (onHold != null) "Edit Home" else "Item options"
        ) {
            (holdState.value ?: menuState.value)()
            true
        }
        customActions = listOf(
            CustomAccessibilityAction("Item options") {
                menuState.value()
                true
            },
        )
    }
    // The gesture handler restarts when the item key or HomeDrag changes.
    return itemModifier.pointerInput(key, drag) {
        awaitEachGesture(
            homeDraggableGesture(view, drag, key, label, icon, holdState, menuState, clickState)
        )
    }
}
