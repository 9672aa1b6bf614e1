/*
 * Lays out the home screen dock as a row of equal-width slots. Each slot is registered with the
 * shared HomeDrag as a drop target keyed "dock:" plus its column index, and shows a WorkspaceTile
 * when the preferences' dock list has an id at that index. Tile gestures are routed by id: ids
 * starting with "folder:" go to the folder callback, and other ids are looked up among the loaded
 * apps. A modifier extension keeps widget bounds in a shared map while the widget is composed.
 */
package io.github.quatetix.launcher

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp

@Composable
private fun WorkspaceDock(
    preferences: LauncherPreferences,
    state: LauncherState,
    drag: HomeDrag,
    onOpenFolder: (String) -> Unit,
    selectMode: Boolean,
    onSelectMode: (Boolean) -> Unit,
    onSelectApp: (AppEntry) -> Unit,
    model: LauncherModel,
    onMissing: (String) -> Unit,
) {
    Row(
        modifier = Modifier.padding(6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The dock always has four slots
        repeat(4) { column ->
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(68.dp)
                    .dropTarget(
                        drag,
                        "dock:$column",
                        DropTarget(dockIndex = column),
                    ),
                contentAlignment = Alignment.TopStart,
            ) {
                // getOrNull leaves a slot empty but still droppable when the dock list is shorter
                // than four; for example, a two-id list fills columns 0 and 1 only.
                val id = preferences.dock.getOrNull(column)
                if (id != null) {
                    WorkspaceTile(
                        itemId = id,
                        state = state,
                        drag = drag,
                        modifier = Modifier.fillMaxSize(),
                        false,
                        onClick = { itemId ->
                            if (itemId.startsWith("folder:")) {
                                onOpenFolder(itemId)
                            } else {
                                val app = state.apps.firstOrNull { app -> app.id == itemId }
                                if (app != null) {
                                    // In select mode a tap adds the app to the selection instead
                                    // of launching it, and an id that matches no loaded app goes
                                    // to onMissing.
                                    if (selectMode) onSelectApp(app) else model.launch(app)
                                } else {
                                    onMissing(itemId)
                                }
                            }
                        },
                        onLongClick = { itemId ->
                            if (itemId.startsWith("folder:")) {
                                onOpenFolder(itemId)
                            } else {
                                val app = state.apps.firstOrNull { app -> app.id == itemId }
                                // A long press selects the app whether or not select mode is on,
                                // while a folder still just opens.
                                if (app != null) onSelectApp(app) else onMissing(itemId)
                            }
                        },
                        onDoubleTap = { onSelectMode(true) },
                        inSelectMode = selectMode,
                        onRemove = if (id.startsWith("folder:")) { { onOpenFolder(id) } } else { { model.removeShortcut(id) } },
                    )
                }
            }
        }
    }
}

// Records the widget's bounds in root coordinates under its key while it is in the composition
@Composable
private fun Modifier.widgetGestureArea(key: String, areas: MutableMap<String, Rect>): Modifier {
    // Because the effect is keyed on key, a key change runs onDispose and removes the old entry.
    DisposableEffect(key) {
        onDispose { areas.remove(key) }
    }
    // This runs on every layout change, so the stored bounds follow the widget as it moves.
    return onGloballyPositioned { coordinates -> areas[key] = coordinates.boundsInRoot() }
}
