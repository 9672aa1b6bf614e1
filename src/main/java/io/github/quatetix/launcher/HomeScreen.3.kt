/*
 * Builds the home screen's widget resize overlay and the click callbacks its grid items use. Most
 * handlers only write shared MutableState holders, such as the selected builtin or widget, the
 * open folder id and the resize widget key, which the screen reads when it recomposes. The others
 * call LauncherModel to launch, remove or resize. The overlay keeps the resize in progress in
 * resizeResult: each drag overwrites it, a drop commits it, and a drop or a revert clears it.
 * String ids are routed first by a "folder:" prefix, then by app lookup, and anything else is
 * taken as a widget key.
 */
package io.github.quatetix.launcher

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Pieces of the workspace screen: the widget resize overlay, the tap and launch handlers for
// builtins, apps, widgets and placements, and the pager scroll launcher.

@Composable
private fun WidgetResizeOverlay(
    resizeEnabled: Boolean,
    drag: HomeDrag,
    resizeWidget: WidgetEntry?,
    resizeBuiltin: BuiltinEntry?,
    preview: Placement,
    prefs: LauncherPreferences,
    resizePlacement: Placement,
    cell: Pair<Float, Float>,
    model: LauncherModel,
    resizeMode: MutableState<Boolean>,
    resizeCells: MutableIntState,
    resizeResult: MutableState<WidgetResize?>,
) {
    // Handles appear only while resize mode is on, no item drag is running and a widget or builtin
    // is selected.
    if (resizeEnabled && resizeMode.value && drag.key == null && (resizeWidget != null || resizeBuiltin != null)) {
        val limits = resizeLimits(prefs, resizePlacement.key)
        val columns = prefs.columns
        val step = resizeCells.intValue
        val cellWidth = cell.first
        val cellHeight = cell.second
        // Whether the resize in progress started from this placement
        val active = resizeResult.value?.start?.key == resizePlacement.key
        val canApply = resizeFits(prefs, preview)
        // The lambda is keyed on resizePlacement, so a new selection gets a lambda that records
        // drags against its own start.
        val onDrag = remember(resizePlacement) {
            { next: Placement ->
                resizeResult.value = WidgetResize(resizePlacement, next)
            }
        }
        val onDrop = remember(model) {
            {
                // A drop that ended where it began is not sent to the model, and the pending
                // resize is cleared either way.
                resizeResult.value?.takeIf { it.preview != it.start }?.let { model.resizeHomeWidget(it.preview) }
                resizeResult.value = null
            }
        }
        val onRevert = remember { { resizeResult.value = null } }
        ResizeHandles(
            preview,
            limits,
            columns,
            step,
            cellWidth,
            cellHeight,
            active,
            canApply,
            onDrag,
            onDrop,
            onRevert,
        )
    }
}

private fun builtinSelectAction(
    entry: BuiltinEntry,
    resizeBuiltin: MutableState<BuiltinEntry?>,
): () -> Unit = { resizeBuiltin.value = entry }

private fun builtinTapAction(
    entry: BuiltinEntry,
    resizeMode: MutableState<Boolean>,
    onOpenSearch: () -> Unit,
    resizeBuiltin: MutableState<BuiltinEntry?>,
): () -> Unit = {
    if (resizeMode.value) resizeBuiltin.value = entry else if (entry.kind == "search") onOpenSearch()
}

private fun removeBuiltinAction(
    model: LauncherModel,
    entry: BuiltinEntry,
): () -> Unit = { model.removeBuiltin(entry.key) }

private fun widgetSelectAction(
    entry: WidgetEntry,
    resizeWidget: MutableState<WidgetEntry?>,
): () -> Unit = { resizeWidget.value = entry }

private fun appIdLaunchAction(
    state: LauncherState,
    scope: BoxWithConstraintsScope,
    openFolderId: MutableState<String?>,
    onSelectApp: (AppEntry) -> Unit,
    model: LauncherModel,
    resizeMode: MutableState<Boolean>,
    resizeWidgetKey: MutableState<String?>,
): (String) -> Unit = { id ->
    if (id.startsWith("folder:")) {
        openFolderId.value = id
    } else {
        val app = state.apps.firstOrNull { it.id == id }
        if (app != null) {
            if (resizeMode.value) onSelectApp(app) else model.launch(app)
        } else {
            resizeWidgetKey.value = id
        }
    }
}

private fun appIdSelectAction(
    state: LauncherState,
    onSelectApp: (AppEntry) -> Unit,
    scope: BoxWithConstraintsScope,
    openFolderId: MutableState<String?>,
    resizeWidgetKey: MutableState<String?>,
): (String) -> Unit = { id ->
    if (id.startsWith("folder:")) {
        openFolderId.value = id
    } else {
        val app = state.apps.firstOrNull { it.id == id }
        if (app != null) {
            onSelectApp(app)
        } else {
            resizeWidgetKey.value = id
        }
    }
}

private fun removePlacementAction(
    placement: Placement,
    model: LauncherModel,
    openFolderId: MutableState<String?>,
): () -> Unit = {
    if (placement.key.startsWith("folder:")) {
        openFolderId.value = placement.key
    } else {
        model.removeShortcut(placement.key)
    }
}

private fun pagerScrollAction(scope: CoroutineScope, pager: PagerState, next: Int): () -> Unit = {
    scope.launch {
        pager.animateScrollToPage(next)
    }
}
