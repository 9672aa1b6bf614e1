/*
 * Home screen handlers that route back presses, drag starts, folder creation and workspace
 * placement through shared Compose state holders for edit mode, the open folder, folder naming,
 * pending picks, widget and builtin entries, and widget resize. Small accessors read and write
 * these holders, so each handler can inspect and clear them one at a time. The pager is also
 * shared: finishing edit mode and creating a folder clamp its current page to pageCount - 1, and a
 * drag started on the library page scrolls one page back. WorkspacePage chooses, per page index,
 * between the app library and a workspace page.
 */
package io.github.quatetix.launcher

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * These one-line accessors only read or assign the holder's value; writing through them triggers
 * recomposition of readers like any direct assignment.
 */
private fun isEditing(state: MutableState<Boolean>): Boolean = state.value
internal fun setEditing(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun folderId(state: MutableState<String?>): String? = state.value
private fun widgetEntry(state: MutableState<WidgetEntry?>): WidgetEntry? = state.value
private fun builtinEntry(state: MutableState<BuiltinEntry?>): BuiltinEntry? = state.value
private fun isPending(state: MutableState<Boolean>): Boolean = state.value
private fun setPending(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun folderName(state: MutableState<String?>): String? = state.value
private fun widgetResize(state: MutableState<WidgetResize?>): WidgetResize? = state.value
/**
 * Reads the counter as a plain Int; onBack uses it for the resize counter.
 */
private fun pageIndex(state: MutableIntState): Int = state.intValue

/**
 * When locked is true the current page is never reported.
 */
private fun reportPage(locked: Boolean, onPage: (Int) -> Unit, pager: PagerState) {
    if (!locked) {
        onPage(pager.currentPage)
    }
}

/** Leaves edit mode and keeps the pager on a workspace page. */
private fun finishEditing(
    pager: PagerState,
    pageCount: Int,
    scope: CoroutineScope,
    resize: MutableState<WidgetResize?>,
    editing: MutableState<Boolean>,
) {
    // Clamps so edit mode ends on a workspace page: with pageCount 3 and current page 3, the
    // target becomes 2.
    val page = pager.currentPage.coerceAtMost(pageCount - 1)
    setWidgetResize(resize, null)
    setEditing(editing, false)
    // scrollToPage suspends, so it runs in the scope and jumps without animation after both flags
    // are already cleared.
    scope.launch { pager.scrollToPage(page) }
}

/** Back closes the innermost open layer first; with nothing open it returns the pager. */
private fun onBack(
    scope: CoroutineScope,
    resize: MutableState<WidgetResize?>,
    resizeCounter: MutableIntState,
    folderNameState: MutableState<String?>,
    pending: MutableState<Boolean>,
    widgetEntryState: MutableState<WidgetEntry?>,
    builtinEntryState: MutableState<BuiltinEntry?>,
    folderIdState: MutableState<String?>,
    editing: MutableState<Boolean>,
    pager: PagerState,
    pageCount: Int,
) {
    // Layers are checked in this fixed order and only the first open one is closed per press, so a
    // press with both a resize and a folder name open clears just the resize.
    if (widgetResize(resize) != null) {
        // The counter rises by one (4 becomes 5) each time back dismisses a resize, before the
        // resize itself is cleared.
        setPageIndex(resizeCounter, pageIndex(resizeCounter) + 1)
        setWidgetResize(resize, null)
    } else if (folderName(folderNameState) != null) {
        setFolderName(folderNameState, null)
    } else if (isPending(pending)) {
        setPending(pending, false)
    } else if (widgetEntry(widgetEntryState) != null) {
        setWidgetEntry(widgetEntryState, null)
    } else if (builtinEntry(builtinEntryState) != null) {
        setBuiltinEntry(builtinEntryState, null)
    } else if (folderId(folderIdState) != null) {
        setFolderId(folderIdState, null)
    } else if (isEditing(editing)) {
        finishEditing(pager, pageCount, scope, resize, editing)
    } else {
        // Only reached when every layer is closed and edit mode is off.
        scope.launch { pager.animateScrollToPage(0) }
    }
}

/** Starts a drag: unless the item lies in the open folder, the folder closes and edit mode begins. */
private fun onDragStarted(
    pager: PagerState,
    libraryPage: Int,
    preferences: LauncherPreferences,
    drag: HomeDrag,
    scope: CoroutineScope,
    folderIdState: MutableState<String?>,
    resize: MutableState<WidgetResize?>,
    editing: MutableState<Boolean>,
) {
    // Read before any state changes so the later scroll uses the page the drag began on.
    val fromLibrary = pager.currentPage == libraryPage
    // True only when a folder with the open id exists and its app list contains the dragged key;
    // no match or null apps yields false.
    val inFolder = preferences.folders
        .firstOrNull { it.id == folderId(folderIdState) }
        ?.apps?.contains(drag.key) == true
    // Any resize is dropped on every drag, even one inside the open folder.
    setWidgetResize(resize, null)
    if (!inFolder) {
        setFolderId(folderIdState, null)
        setEditing(editing, true)
    }
    if (fromLibrary) {
        // Moves one page back, so a drag from library page 3 lands on page 2.
        scope.launch { pager.animateScrollToPage(pager.currentPage - 1) }
    }
}

private fun newFolder(model: LauncherModel, pager: PagerState, pageCount: Int) {
    // The page passed to the model never exceeds pageCount - 1.
    model.newFolder(pager.currentPage.coerceAtMost(pageCount - 1))
}

/** Records the workspace bounds for dragging and, when nothing covers it, the grid size in cells. */
private fun onWorkspacePlaced(
    inset: Float,
    drag: HomeDrag,
    active: Boolean,
    dragging: Boolean,
    preferences: LauncherPreferences,
    controller: WidgetHostController?,
    cell: Float,
    pending: MutableState<Boolean>,
    folderIdState: MutableState<String?>,
    widgetEntryState: MutableState<WidgetEntry?>,
    builtinEntryState: MutableState<BuiltinEntry?>,
    folderNameState: MutableState<String?>,
    coordinates: LayoutCoordinates,
) {
    val bounds = coordinates.boundsInRoot()
    // Capping at half the width keeps the rectangle from inverting: width 100 and inset 60 give
    // margin 50 and a zero-width rect.
    val margin = inset.coerceAtMost((bounds.right - bounds.left) / 2)
    drag.workspace = Rect(bounds.left + margin, bounds.top, bounds.right - margin, bounds.bottom)
    // The grid is measured only when no overlay, drag or preference pending state is present and a
    // controller exists.
    if (active && !isPending(pending) && folderId(folderIdState) == null &&
        widgetEntry(widgetEntryState) == null && builtinEntry(builtinEntryState) == null &&
        folderName(folderNameState) == null && !dragging && preferences.pending == null &&
        controller != null
    ) {
        // Column count subtracts both margins: width 1080, margin 40, cell 100 gives 10.0 columns,
        // and height 2000 gives 20.0 rows.
        controller.measuredGrid(
            (coordinates.size.width - margin * 2) / cell,
            coordinates.size.height / cell,
        )
    }
}

/** One pager page: the app library on [libraryPage], a workspace page otherwise. */
@Composable
private fun PagerScope.WorkspacePage(
    libraryPage: Int,
    inset: Dp,
    state: LauncherState,
    drag: HomeDrag,
    onClose: () -> Unit,
    model: LauncherModel,
    onAppPicked: (AppEntry) -> Unit,
    preferences: LauncherPreferences,
    scheme: ColorScheme,
    folderName: MutableState<String?>,
    map: Map<String, Any?>,
    folderId: MutableState<String?>,
    pending: MutableState<Boolean>,
    enabled: Boolean,
    resizeCounter: MutableIntState,
    builtinEntry: MutableState<BuiltinEntry?>,
    controller: WidgetHostController?,
    widgetResize: MutableState<WidgetResize?>,
    editing: MutableState<Boolean>,
    page: Int,
) {
    if (page == libraryPage) {
        Box(Modifier.fillMaxSize().padding(horizontal = inset)) {
            // The launch callback is remembered per model, so recompositions pass the same lambda
            // until the model changes.
            AppLibrary(
                state,
                drag,
                onClose,
                remember(model) { { it: AppEntry -> model.launch(it) } },
                onAppPicked,
            )
        }
    } else {
        // BoxWithConstraints is used so its scope, passed as the last argument, exposes the page's
        // measured constraints to the content.
        BoxWithConstraints(Modifier.fillMaxSize().padding(horizontal = inset)) {
            renderPageContent(
                preferences, page, drag, scheme, folderName, map, state, folderId, onAppPicked,
                model, pending, enabled, resizeCounter, onClose, builtinEntry, controller,
                widgetResize, editing, this,
            )
        }
    }
}
