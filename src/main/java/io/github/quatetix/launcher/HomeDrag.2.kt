package io.github.quatetix.launcher

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import kotlinx.coroutines.delay

@Composable
fun rememberHomeDrag(): HomeDrag {
    val drag = remember { HomeDrag() }
    val view = LocalView.current
    DisposableEffect(view, drag) {
        // Platform drag events on this view are all routed into the shared drag state.
        view.setOnDragListener { _, event -> drag.event(event) }
        HomeDragRememberHomeDragLambdaInlinedOnDisposeClosure1x0x1(view)
    }
    // Keyed on target and key, so moving to another target cancels the pending delay and clears
    // readiness again.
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
    // Drop the bounds when this target leaves composition or its id or target changes, so a
    // removed item no longer matches drops.
    DisposableEffect(id, target) { onDispose { drag.targets.remove(id) } }
    // With center set, bounds of 0..100 by 0..200 shrink to 25..75 by 30..150, trimming more from
    // the bottom than the top.
    onGloballyPositioned { c ->
        val b = c.boundsInRoot()
        // A centered target only reacts to the inner part of its bounds.
        drag.targets[id] = (if (center) Rect(
            b.left + (b.right - b.left) * .25f,
            b.top + (b.bottom - b.top) * .15f,
            b.right - (b.right - b.left) * .25f,
            b.bottom - (b.bottom - b.top) * .25f
        ) else b) to target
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
    // Updated states let the semantics actions and the gesture, which restarts only on key or
    // drag, call the latest callbacks.
    val menuState = rememberUpdatedState(onMenu)
    val clickState = rememberUpdatedState(onClick)
    val holdState = rememberUpdatedState(onHold)
    val itemModifier = semantics(mergeDescendants = true) {
        role = Role.Button
        androidx.compose.ui.semantics.onClick(label = "Open $label") {
            clickState.value()
            true
        }
        androidx.compose.ui.semantics.onLongClick(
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
    // The gesture handler restarts whenever the item key or the drag state object changes.
    return itemModifier.pointerInput(key, drag) {
        awaitEachGesture(
            HomeDragHomeDraggableClosure2x1x1(view, drag, key, label, icon, holdState, menuState, clickState)
        )
    }
}
