/*
 * Builds the launcher's home workspace: a horizontal pager of home pages followed by one app
 * library page, with a top action bar, page indicators, a hint line and a dock beneath it.
 * WorkspaceScreen holds the short-lived UI state (edit mode, open folder, widget picker, entry
 * menus, missing-shortcut prompt, widget resize) and connects it to HomeDrag callbacks,
 * LauncherModel changes and the WidgetHostController viewport. Back presses, home requests and
 * folder requests all unwind that state in a fixed order. The dialog at the end offers recovery
 * choices for an unavailable widget; a shortcut that cannot be reached gets the sheet further down.
 */
package io.github.quatetix.launcher

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.systemGestureExclusion
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import io.github.quatetix.shared.settings.AuroraTextAction
import io.github.quatetix.shared.settings.SettingsButton
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.key
import androidx.compose.foundation.Image
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import kotlin.comparisons.minOf
import kotlin.ranges.coerceAtLeast
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.aspectRatio
import android.appwidget.AppWidgetHostView
import android.appwidget.AppWidgetManager
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.viewinterop.AndroidView
import android.content.ComponentName
import android.view.View
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.foundation.layout.offset
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.layout.ColumnScope

@Composable
fun WorkspaceScreen(
    model: LauncherModel,
    state: LauncherState,
    drag: HomeDrag,
    widgets: WidgetHostController?,
    homeRequest: Int,
    onSearch: () -> Unit,
    onSettings: () -> Unit,
    onMenu: (AppEntry) -> Unit,
    active: Boolean = true,
    folderRequest: String? = null,
    onFolderRequestHandled: () -> Unit = {},
    onHomePage: (Int) -> Unit = {},
) {
    val colors = MaterialTheme.colorScheme

    // Edit mode, the open folder id and the picker flag use rememberSaveable, so they survive
    // recreation. The menus, resize and missing-shortcut values below use plain remember and are
    // reset when the screen is recreated.
    // The holders are kept beside the values, because the home pages and their handlers write them.
    val editingState = rememberSaveable { mutableStateOf(false) }
    var editing by editingState
    val openFolderState = rememberSaveable { mutableStateOf<String?>(null) }
    var openFolder by openFolderState
    val widgetMenuState = remember { mutableStateOf<WidgetEntry?>(null) }
    var widgetMenu by widgetMenuState
    val builtinMenuState = remember { mutableStateOf<BuiltinEntry?>(null) }
    var builtinMenu by builtinMenuState
    val pickerState = rememberSaveable { mutableStateOf(false) }
    var picker by pickerState
    val missingShortcutState = remember { mutableStateOf<String?>(null) }
    var missingShortcut by missingShortcutState
    val resizeState = remember { mutableStateOf<WidgetResize?>(null) }
    var resize by resizeState
    // Raised each time Back dismisses a resize, so the resize handles drop a drag in progress.
    val resizeCounter = remember { mutableIntStateOf(0) }
    var lastPage by remember { mutableIntStateOf(0) }
    val preferences = state.preferences
    val density = LocalDensity.current.density
    val contentInset = 20.dp
    val insetPx = with(LocalDensity.current) { contentInset.roundToPx() }.toFloat()
    val imeVisible = WindowInsets.ime.getBottom(LocalDensity.current) > 0
    // The page count is the highest page any position uses, plus one, capped at 8, and it is 1
    // when there are no positions. For example, positions on pages 0 and 2 give 3 real pages.
    val realPages = ((preferences.positions.maxOfOrNull { it.page } ?: 0) + 1).coerceAtMost(MAX_PAGES)
    // While editing or dragging, one extra empty page is offered as a drop target.
    val homePages = (realPages + if (editing || drag.key != null) 1 else 0).coerceAtMost(MAX_PAGES)
    // The last page is the app library.
    val pager = rememberPagerState(initialPage = 0, pageCount = { homePages + 1 })
    val scope = rememberCoroutineScope()

    // Leaving edit mode also drops any active resize. If the pager sits on the extra drop page
    // (index realPages or later), which disappears once editing is false, the pager jumps back to
    // the last real page.
    fun finishEditing() {
        resize = null
        editing = false
        if (pager.currentPage >= realPages) scope.launch { pager.scrollToPage(realPages - 1) }
    }

    // The library always follows the home pages, so its index is homePages. With 2 home pages,
    // page 2 is the library.
    val onLibrary = pager.currentPage == homePages
    // Runs after every successful composition and reports only home pages, so the caller never
    // receives the library index. The page is also kept for Back from the library.
    SideEffect { if (!onLibrary) onHomePage(pager.currentPage.also { lastPage = it }) }
    // Swipe-down search is allowed only when nothing else claims the screen: no edit mode, no
    // folder, picker, menu or dialog, no drag in progress, and not on the library.
    val searchEnabled = active && !editing && !onLibrary && openFolder == null &&
        !picker && widgetMenu == null && builtinMenu == null &&
        missingShortcut == null && drag.key == null
    // Unlike searchEnabled, this ignores editing, dragging and the library, but it also requires
    // that there is no state error. It decides whether the pager excludes system gestures.
    val gestureExclusionEnabled = active && openFolder == null && !picker &&
        widgetMenu == null && builtinMenu == null &&
        missingShortcut == null && state.error == null
    // A downward drag must travel more than this many pixels to open search.
    val searchPx = with(LocalDensity.current) { 72.dp.toPx() }

    // The pointerInput block below is keyed on Unit and never restarts, so it reads the callback
    // and the enabled flag through these updated-state holders to see their current values.
    val openSearch by rememberUpdatedState(onSearch)
    val searchAllowed by rememberUpdatedState(searchEnabled)
    // Window-space bounds of views that handle their own touches.
    val nativeAreas = remember { mutableMapOf<String, Rect>() }
    // Root position, captured each time the root is placed.
    val rootOrigin = remember { arrayOf(Offset.Zero) }

    // A new home request closes whatever was open and returns to the first page.
    LaunchedEffect(homeRequest) {
        // The effect is keyed on the request counter, so it also runs on first composition. The
        // screen therefore always starts with everything closed and on page 0.
        editing = false
        openFolder = null
        picker = false
        widgetMenu = null
        builtinMenu = null
        resize = null
        missingShortcut = null
        pager.scrollToPage(0)
    }

    // Opening a folder on request first moves to the page the folder lives on.
    LaunchedEffect(folderRequest) {
        // The effect reruns whenever folderRequest changes, including back to null after it is
        // handled. A null value opens nothing.
        val id = folderRequest ?: return@LaunchedEffect
        editing = false
        // If the folder has no stored position, the current page is kept, clamped into the real
        // pages so it never points at the drop page or the library.
        val target = preferences.positions.firstOrNull { it.key == id }?.page
            ?: pager.currentPage.coerceAtMost(realPages - 1)
        pager.scrollToPage(target)
        openFolder = id
        // The folder opens only after the scroll finishes, and then the caller is told the request
        // was consumed.
        onFolderRequestHandled()
    }

    LaunchedEffect(active) {
        // Leaving the active state cancels any widget resize, so the resize is not still running
        // when the screen becomes active again.
        if (!active) resize = null
    }

    // Holding a drag at a screen edge turns the page every 700 ms.
    LaunchedEffect(drag.edge, drag.key) {
        // Restarts whenever the edge or the dragged key changes. drag.edge is added to the page
        // index, so its sign gives the direction and zero means the drag is not at an edge.
        if (drag.key == null || drag.edge == 0) return@LaunchedEffect
        // An open folder would cover the pages, so it is closed before any page turn.
        if (openFolder != null) openFolder = null
        delay(700)
        do {
            // The page is clamped to homePages - 1, so edge dragging never reaches the library.
            // For example, on page 1 of 2 home pages with a positive edge, next stays 1 and no
            // scroll happens.
            val next = (pager.currentPage + drag.edge).coerceIn(0, homePages - 1)
            if (next != pager.currentPage) pager.animateScrollToPage(next)
            // The drag may end during the animation, so the loop re-checks it before waiting
            // again. Cancelling the effect also stops the loop at delay.
            if (drag.key == null || drag.edge == 0) break
            if (openFolder != null) openFolder = null
            delay(700)
        } while (true)
    }

    // Back is intercepted only while something is open or the library is showing. Otherwise the
    // system handles it.
    val backEnabled = active && (editing || openFolder != null || widgetMenu != null ||
        builtinMenu != null || missingShortcut != null || picker || onLibrary)
    BackHandler(enabled = backEnabled) {
        // The innermost state closes first: resize, then the missing-shortcut dialog, picker,
        // widget menu, builtin menu, folder, and edit mode. On the library, back scrolls to a home
        // page clamped into the real pages.
        when {
            resize != null -> { resizeCounter.intValue++; resize = null }
            missingShortcut != null -> missingShortcut = null
            picker -> picker = false
            widgetMenu != null -> widgetMenu = null
            builtinMenu != null -> builtinMenu = null
            openFolder != null -> openFolder = null
            editing -> finishEditing()
            else -> scope.launch { pager.animateScrollToPage(lastPage.coerceAtMost(realPages - 1)) }
        }
    }

    // Called when a workspace drag starts. It cancels any resize and enters edit mode unless a
    // folder is open. If the dragged item's stored page differs from the current one and is below
    // homePages, the pager jumps there.
    drag.onWorkspaceStart = {
        resize = null
        if (openFolder == null) editing = true
        val from = preferences.positions.firstOrNull { it.key == drag.key }?.page
        if (from != null && from != pager.currentPage && from < homePages) {
            scope.launch { pager.scrollToPage(from) }
        }
    }
    // The branch order decides the outcome. A member target reorders inside its folder, and the !!
    // means such a target must also carry a folder. Next comes a dock slot, then a drop into a
    // folder when toFolder is set, then a drop onto a folder without merging, and finally a plain
    // grid cell.
    drag.onDrop = { key, target, toFolder ->
        if (target.member != null) model.reorderFolder(target.folder!!, key, target.member)
        else if (target.dock != null) model.dockDrop(key, target.dock)
        else if (target.folder != null && toFolder) model.folderDrop(key, target.folder)
        else if (target.folder != null) {
            // Without merging, the item is dropped at the folder's own stored cell. If the folder
            // has no position, the drop does nothing.
            val anchor = preferences.positions.firstOrNull { it.key == target.folder }
            if (anchor != null) model.drop(key, anchor.page, anchor.column, anchor.row)
        } else {
            model.drop(key, target.page, target.column, target.row)
        }
        if (target.member == null && openFolder != null) {
            // A drop outside the open folder closes it and returns to edit mode.
            openFolder = null
            editing = true
        }
    }

    // While a folder is open, the workspace behind it is cleared from the accessibility tree, so
    // only the folder sheet is announced.
    Column(
        Modifier
            .fillMaxSize()
            .then(if (openFolder != null) Modifier.clearAndSetSemantics {} else Modifier)
            .safeDrawingPadding()
            .onGloballyPositioned { rootOrigin[0] = it.positionInRoot() }
            // Swiping down far enough outside the native areas opens search.
            .pointerInput(Unit) {
                // Events are only observed, never consumed, so taps and pager swipes still reach
                // children. requireUnconsumed = false lets the first down count even if a child
                // already consumed it.
                awaitEachGesture {
                    val down = awaitFirstDown(requireUnconsumed = false)
                    // down.position is local to this Column. Adding the root offset moves it into
                    // the coordinate space used by nativeAreas before the contains test, so views
                    // that handle their own touches never start a search swipe.
                    val start = down.position + rootOrigin[0]
                    if (!searchAllowed || nativeAreas.values.any { it.contains(start) }) {
                        return@awaitEachGesture
                    }
                    while (true) {
                        // Only the first pointer is followed, and if it is missing from an event
                        // the gesture is abandoned.
                        val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                        if (!change.pressed) break
                        // Only downward travel from the first down counts. With density 2.0 the
                        // threshold is 144 px, so moving from y=100 to y=250 (150 px) opens search
                        // once, and then the loop stops.
                        if (change.position.y - down.position.y > searchPx) {
                            openSearch()
                            break
                        }
                    }
                }
            }
            .testTag("launcher-home")
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = contentInset)
                .height(56.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // In edit mode the title and settings button are replaced by the widget, folder and
            // Done actions.
            if (editing) {
                AuroraTextAction(
                    onClick = { picker = true },
                    modifier = Modifier.testTag("add-widgets")
                ) { Text("Add widgets") }
                // The new folder goes on the current page, clamped below homePages so the library
                // index is never passed to the model.
                AuroraTextAction(
                    onClick = { newFolder(model, pager, homePages) },
                    modifier = Modifier.testTag("new-folder")
                ) { Text("New folder") }
                Spacer(Modifier.weight(1f))
                AuroraTextAction(
                    onClick = ::finishEditing,
                    modifier = Modifier.testTag("edit-home")
                ) { Text("Done") }
            } else {
                // On the library the title becomes a larger heading with no letter spacing, and on
                // home pages it is a small spaced label.
                Text(
                    if (onLibrary) "App Library" else "AURORA",
                    modifier = Modifier.weight(1f),
                    color = colors.onBackground,
                    fontWeight = FontWeight.Bold,
                    fontSize = if (onLibrary) 24.sp else 13.sp,
                    letterSpacing = if (onLibrary) 0.sp else 3.sp
                )
                SettingsButton(
                    onClick = onSettings,
                    modifier = Modifier.testTag("launcher-settings")
                )
            }
        }

        // This row appears only while preferences hold a pending widget setup. Both buttons do
        // nothing when there is no widget host.
        if (preferences.pending != null) Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = contentInset),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "Widget setup pending",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.labelMedium
            )
            TextButton(onClick = { widgets?.finishSetup() }) { Text("Finish") }
            TextButton(onClick = { widgets?.cancelSetup() }) { Text("Cancel") }
        }

        // Each time the pager is placed, its root bounds and the content inset go to the drag
        // controller, and the grid size in dp to the widget host while nothing covers the pages.
        // The widget host also gets the pager size in dp and is marked visible only when
        // nothing covers the pages. User paging is locked during a drag or resize.
        HorizontalPager(
            state = pager,
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .onGloballyPositioned { coordinates ->
                    onWorkspacePlaced(
                        insetPx, drag, active, drag.key != null, preferences, widgets, density, pickerState,
                        openFolderState, widgetMenuState, builtinMenuState, missingShortcutState, coordinates,
                    )
                    widgets?.updateViewport(
                        visible = active && !imeVisible && !picker && openFolder == null &&
                            widgetMenu == null && builtinMenu == null && missingShortcut == null,
                        prefs = preferences,
                        widthDp = coordinates.size.width / density,
                        heightDp = coordinates.size.height / density,
                    )
                }
                .then(if (gestureExclusionEnabled) Modifier.systemGestureExclusion() else Modifier)
                .testTag("home-pages"),
            userScrollEnabled = drag.key == null && resize == null
        ) { page ->
            // The page after the last home page always shows the library. Each home page receives
            // nativeAreas so it can record the bounds of its self-handling views for the search
            // gesture above.
            WorkspacePage(
                libraryPage = homePages,
                inset = contentInset,
                state = state,
                drag = drag,
                onSearch = onSearch,
                model = model,
                onAppPicked = onMenu,
                preferences = preferences,
                scheme = colors,
                missingShortcut = missingShortcutState,
                nativeAreas = nativeAreas,
                folderId = openFolderState,
                enabled = active,
                resizeCounter = resizeCounter,
                builtinEntry = builtinMenuState,
                widgetEntry = widgetMenuState,
                controller = widgets,
                widgetResize = resizeState,
                editing = editingState,
                page = page,
            )
        }

        Row(
            Modifier
                .fillMaxWidth()
                .height(32.dp)
                .padding(horizontal = contentInset),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // There is one indicator per page including the library. The current page's indicator
            // is 9 dp in the primary colour, and the others are 7 dp and faded.
            repeat(homePages + 1) { index ->
                Box(
                    Modifier
                        .padding(5.dp)
                        .size(if (pager.currentPage == index) 9.dp else 7.dp)
                        .clip(
                            // The library page gets a rounded square instead of a dot.
                            if (index == homePages) RoundedCornerShape(2.dp)
                            else CircleShape
                        )
                        .background(
                            if (pager.currentPage == index) {
                                colors.primary
                            } else {
                                colors.onSurfaceVariant.copy(alpha = 0.35f)
                            }
                        )
                        .clickable(enabled = drag.key == null) {
                            // Tapping an indicator jumps to that page without animation, and this
                            // is disabled during a drag.
                            scope.launch { pager.scrollToPage(index) }
                        }
                        .testTag(
                            if (index == homePages) "library-page"
                            else "home-page:$index"
                        )
                )
            }
        }

        Box(
            Modifier.fillMaxWidth().height(28.dp),
            contentAlignment = Alignment.Center
        ) {
            // The hint appears only in edit mode or during a drag. The text changes when the drag
            // controller reports that a folder is ready to take the item.
            if (editing || drag.key != null) Text(
                if (drag.folderReady) "Release to add to folder"
                else "Drag to move \u00b7 drag widget edges to resize",
                color = colors.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall
            )
        }

        // The dock sits in its own slightly translucent rounded surface below the pager, outside
        // the paged area.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = contentInset, end = contentInset, bottom = 12.dp)
                .testTag("launcher-dock"),
            shape = RoundedCornerShape(28.dp),
            color = colors.surface.copy(alpha = 0.9f),
            tonalElevation = 2.dp
        ) {
            WorkspaceDock(
                model = model,
                state = state,
                drag = drag,
                preferences = preferences,
                editing = editing,
                onSelectApp = onMenu,
                onOpenFolder = { openFolder = it },
                onMissing = { missingShortcut = it },
            )
        }
    }

    // The folder sheet is composed after the Column so it draws over it. If the id matches no
    // folder, nothing is shown.
    openFolder?.let { id ->
        preferences.folders.firstOrNull { it.id == id }?.let { folder ->
            FolderSheet(
                folder,
                model,
                state,
                drag,
                editing,
                { editing = true },
                ::finishEditing,
                { openFolder = null },
                onMenu,
                {
                    // A missing shortcut reported from inside a folder closes the folder first,
                    // then opens the removal dialog.
                    openFolder = null
                    missingShortcut = it
                }
            )
        }
    }

    if (picker) {
        // The picker adds to the current page, clamped below homePages so the library index is
        // never used.
        WidgetPicker(widgets, model, pager.currentPage.coerceAtMost(homePages - 1)) { picker = false }
    }

    widgetMenu?.let { entry ->
        // A bound widget gets its options; an unavailable one, shown as a placeholder, gets the
        // recovery dialog.
        if (widgets != null && AppWidgetManager.getInstance(LocalContext.current).getAppWidgetInfo(entry.id) != null) {
            WidgetOptionsSheet(entry, model, widgets) { widgetMenu = null }
        } else UnavailableWidgetDialog(entry, model, widgets) { widgetMenu = null }
    }

    builtinMenu?.let { entry ->
        BuiltinSheet(entry, model) { builtinMenu = null }
    }

    missingShortcut?.let { key ->
        MissingShortcutSheet(
            key,
            {
                // Remove deletes the shortcut and then closes the dialog, while the second
                // callback only closes it.
                model.removeShortcut(key)
                missingShortcut = null
            },
            { missingShortcut = null }
        )
    }
}

@Composable
internal fun UnavailableWidgetDialog(
    entry: WidgetEntry,
    model: LauncherModel,
    widgets: WidgetHostController?,
    onDismiss: () -> Unit,
) {
    // The context is captured here because the setup code below runs inside a click handler,
    // outside composition.
    val context = LocalContext.current
    // info is null when there is no host or the provider is not found, and then only Hide and
    // Cancel are offered. The label is computed once for each info value.
    val info = widgets?.find(entry.provider)
    val label = remember(info) { info?.let { widgets.label(it) } }
    Dialog(onDismissRequest = onDismiss) {
        Surface(color = MaterialTheme.colorScheme.surface) {
            Column(Modifier.width(280.dp).padding(20.dp)) {
                Text("Widget unavailable", style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(8.dp))
                Text(
                    label ?: "This provider is not currently installed.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Spacer(Modifier.height(16.dp))
                Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp, Alignment.End)) {
                    // Hide calls only the model. This click does not dismiss the dialog.
                    TextButton(onClick = { model.hideWidget(entry.id) }) { Text("Hide widget") }
                    TextButton(onClick = onDismiss) { Text("Cancel") }
                    // The restore action appears only when a host exists, the provider is found
                    // and the host reports that it can bind it.
                    if (info != null && widgets.canBind(info)) {
                        TextButton(
                            onClick = {
                                onDismiss()
                                runIgnoringRefusal {
                                    // If the provider needs no configuration, setup is finished at
                                    // once and the widget is shown again. Otherwise setup begins
                                    // with a resume tag naming this entry, and the activity's
                                    // setup flow starts only when the context is a MainActivity.
                                    val skipsConfigure = !widgets.configurable(info)
                                    if (skipsConfigure) widgets.finishSetup(info)
                                    else widgets.beginSetup(info, "resume:${entry.id}")
                                    if (skipsConfigure) model.showWidget(entry.id)
                                    else (context as? MainActivity)?.startWidgetSetup()
                                }
                            }
                        ) { Text(if (widgets.configurable(info)) "Reconfigure" else "Click to re-add") }
                    }
                }
            }
        }
    }
}

/*
 * Home screen handlers that route back presses, drag starts, folder creation and workspace
 * placement through shared Compose state holders for edit mode, the open folder, folder naming,
 * pending picks, widget and builtin entries, and widget resize. Small accessors read and write
 * these holders, so each handler can inspect and clear them one at a time. The pager is also
 * shared: finishing edit mode and creating a folder clamp its current page to pageCount - 1, and a
 * drag started on the library page scrolls one page back. WorkspacePage chooses, per page index,
 * between the app library and a workspace page.
 */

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
private fun setFolderId(state: MutableState<String?>, value: String?) { state.value = value }
private fun setWidgetEntry(state: MutableState<WidgetEntry?>, value: WidgetEntry?) { state.value = value }
private fun setBuiltinEntry(state: MutableState<BuiltinEntry?>, value: BuiltinEntry?) { state.value = value }
private fun setFolderName(state: MutableState<String?>, value: String?) { state.value = value }
private fun setWidgetResize(state: MutableState<WidgetResize?>, value: WidgetResize?) { state.value = value }
/**
 * Reads the counter as a plain Int; onBack uses it for the resize counter.
 */
private fun pageIndex(state: MutableIntState): Int = state.intValue
private fun setPageIndex(state: MutableIntState, value: Int) { state.intValue = value }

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
    density: Float,
    pickerState: MutableState<Boolean>,
    folderIdState: MutableState<String?>,
    widgetEntryState: MutableState<WidgetEntry?>,
    builtinEntryState: MutableState<BuiltinEntry?>,
    missingShortcutState: MutableState<String?>,
    coordinates: LayoutCoordinates,
) {
    val bounds = coordinates.boundsInRoot()
    // Capping at half the width keeps the rectangle from inverting: width 100 and inset 60 give
    // margin 50 and a zero-width rect.
    val margin = inset.coerceAtMost((bounds.right - bounds.left) / 2)
    drag.workspace = Rect(bounds.left + margin, bounds.top, bounds.right - margin, bounds.bottom)
    // The grid is measured only when no overlay, drag or preference pending state is present and a
    // controller exists.
    if (active && !pickerState.value && folderIdState.value == null &&
        widgetEntryState.value == null && builtinEntryState.value == null &&
        missingShortcutState.value == null && !dragging && preferences.pending == null &&
        controller != null
    ) {
        // Both margins are subtracted and divided by the density, so the grid goes in dp: width 1080,
        // margin 40 and density 2.5 give 400 dp.
        controller.measuredGrid(
            (coordinates.size.width - margin * 2) / density,
            coordinates.size.height / density,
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
    onSearch: () -> Unit,
    model: LauncherModel,
    onAppPicked: (AppEntry) -> Unit,
    preferences: LauncherPreferences,
    scheme: ColorScheme,
    missingShortcut: MutableState<String?>,
    nativeAreas: MutableMap<String, Rect>,
    folderId: MutableState<String?>,
    enabled: Boolean,
    resizeCounter: MutableIntState,
    builtinEntry: MutableState<BuiltinEntry?>,
    widgetEntry: MutableState<WidgetEntry?>,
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
                onSearch,
                remember(model) { { it: AppEntry -> model.launch(it) } },
                onAppPicked,
            )
        }
    } else {
        // BoxWithConstraints is used so its scope, passed as the last argument, exposes the page's
        // measured constraints to the content.
        BoxWithConstraints(Modifier.fillMaxSize().padding(horizontal = inset)) {
            HomePageGrid(
                preferences, page, drag, scheme, missingShortcut, nativeAreas, state, folderId, onAppPicked,
                model, enabled, resizeCounter, onSearch, builtinEntry, widgetEntry, controller,
                widgetResize, editing, this,
            )
        }
    }
}

/**
 * One home page's grid, [HOME_ROWS] rows of the preferences' columns: every cell is a drop target
 * and, with gestures enabled, a long press on empty space starts edit mode. Each placement on
 * [page] is drawn at its cell with its span: apps and folders as [WorkspaceTile], widgets as
 * [HostedWidget] and built-ins as [BuiltinContent], widgets and built-ins with resize handles
 * while editing.
 */
@Composable
private fun HomePageGrid(
    preferences: LauncherPreferences,
    page: Int,
    drag: HomeDrag,
    scheme: ColorScheme,
    missingShortcut: MutableState<String?>,
    nativeAreas: MutableMap<String, Rect>,
    state: LauncherState,
    folderId: MutableState<String?>,
    onAppPicked: (AppEntry) -> Unit,
    model: LauncherModel,
    enabled: Boolean,
    resizeCounter: MutableIntState,
    onSearch: () -> Unit,
    builtinEntry: MutableState<BuiltinEntry?>,
    widgetEntry: MutableState<WidgetEntry?>,
    controller: WidgetHostController?,
    widgetResize: MutableState<WidgetResize?>,
    editing: MutableState<Boolean>,
    scope: BoxWithConstraintsScope,
) {
    val columns = preferences.columns
    val cellWidth = scope.maxWidth / columns
    val cellHeight = scope.maxHeight / HOME_ROWS
    // The resize handles turn dragged pixels into cells.
    val cellPx = scope.constraints.maxWidth.toFloat() / columns to scope.constraints.maxHeight.toFloat() / HOME_ROWS
    val editHold = remember(editing) { { setEditing(editing, true) } }
    val emptyHold = remember(editing) { LongPressToEdit(editing) }
    for (row in 0 until HOME_ROWS) for (column in 0 until columns) {
        val target = DropTarget(page, column, row)
        // The cell under a drag is outlined, as open-folder members are.
        Box(
            Modifier
                .offset(cellWidth * column, cellHeight * row)
                .size(cellWidth, cellHeight)
                .dropTarget(drag, "cell:$page:$column:$row", target)
                .then(if (drag.key != null && drag.target == target) Modifier.border(2.dp, scheme.primary, RoundedCornerShape(16.dp)) else Modifier)
                .then(if (enabled) Modifier.pointerInput(Unit, emptyHold) else Modifier)
                .testTag("home-cell:$page:$column:$row")
        )
    }
    preferences.positions.filter { it.page == page }.forEach { placement ->
        val id = placement.key
        key(id) {
            val itemModifier = Modifier
                .offset(cellWidth * placement.column, cellHeight * placement.row)
                .size(cellWidth * placement.width, cellHeight * placement.height)
            val widget = preferences.widgets.firstOrNull { it.key == id }
            val builtin = preferences.builtins.firstOrNull { it.key == id }
            if (widget == null && builtin == null) {
                WorkspaceTile(
                    id = id,
                    state = state,
                    drag = drag,
                    modifier = itemModifier,
                    label = true,
                    onClick = appIdLaunchAction(state, scope, folderId, onAppPicked, model, editing, missingShortcut),
                    onMenu = appIdSelectAction(state, onAppPicked, scope, folderId, missingShortcut),
                    folderTarget = DropTarget(page, placement.column, placement.row, folder = id),
                    onHold = editHold,
                    editing = editing.value,
                    onRemove = removePlacementAction(placement, model, folderId),
                )
            } else Box(itemModifier) {
                if (widget != null) {
                    // Read so the page recomposes when the widget dialog closes: a widget bound
                    // again from its dialog then gets its view.
                    widgetEntry.value
                    HostedWidget(
                        widget, controller, editing.value, drag,
                        Modifier.fillMaxSize().widgetGestureArea(id, nativeAreas),
                        widgetSelectAction(widget, widgetEntry), editHold,
                        (cellWidth * placement.width).value to (cellHeight * placement.height).value,
                    )
                } else if (builtin != null) {
                    Box(
                        Modifier
                            .fillMaxSize()
                            .homeDraggable(
                                drag = drag,
                                key = id,
                                label = builtin.label,
                                onMenu = builtinSelectAction(builtin, builtinEntry),
                                onClick = builtinTapAction(builtin, editing, onSearch, builtinEntry),
                                onHold = editHold,
                            )
                            .testTag("home-item:$id")
                    ) { BuiltinContent(builtin.kind, Modifier.fillMaxSize()) }
                }
                val preview = widgetResize.value?.takeIf { it.start.key == id }?.preview ?: placement
                WidgetResizeOverlay(
                    enabled, drag, widget, builtin, preview, preferences, placement, cellPx, model,
                    editing, resizeCounter, widgetResize,
                )
                if (builtin != null && editing.value) {
                    RemoveBadge(builtin.label, removeBuiltinAction(model, builtin), Modifier.align(Alignment.TopEnd))
                }
            }
        }
    }
}

/*
 * Builds the home screen's widget resize overlay and the click callbacks its grid items use. Most
 * handlers only write shared MutableState holders, such as the selected builtin or widget, the
 * open folder id and the resize widget key, which the screen reads when it recomposes. The others
 * call LauncherModel to launch, remove or resize. The overlay keeps the resize in progress in
 * resizeResult: each drag overwrites it, a drop commits it, and a drop or a revert clears it.
 * String ids are routed first by a "folder:" prefix, then by app lookup, and anything else is
 * taken as a widget key.
 */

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
    editing: MutableState<Boolean>,
    resizeCounter: MutableIntState,
    resize: MutableState<WidgetResize?>,
) {
    // Handles appear only while resize mode is on, no item drag is running and a widget or builtin
    // is selected.
    if (resizeEnabled && editing.value && drag.key == null && (resizeWidget != null || resizeBuiltin != null)) {
        val limits = prefs.resizeLimits(resizePlacement.key)
        val columns = prefs.columns
        val cancelKey = resizeCounter.intValue
        val cellWidth = cell.first
        val cellHeight = cell.second
        // Whether the resize in progress started from this placement
        val active = resize.value?.start?.key == resizePlacement.key
        val canApply = prefs.resizeFits(preview)
        // The lambda is keyed on resizePlacement, so a new selection gets a lambda that records
        // drags against its own start.
        val onDrag = remember(resizePlacement) {
            { next: Placement ->
                resize.value = WidgetResize(resizePlacement, next)
            }
        }
        val onDrop = remember(model) {
            {
                // A drop that ended where it began is not sent to the model, and the pending
                // resize is cleared either way.
                resize.value?.takeIf { it.preview != it.start }?.let { model.resizeHomeWidget(it.preview) }
                resize.value = null
            }
        }
        val onRevert = remember { { resize.value = null } }
        ResizeHandles(
            preview,
            limits,
            columns,
            cancelKey,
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
    builtinMenu: MutableState<BuiltinEntry?>,
): () -> Unit = { builtinMenu.value = entry }

private fun builtinTapAction(
    entry: BuiltinEntry,
    editing: MutableState<Boolean>,
    onOpenSearch: () -> Unit,
    builtinMenu: MutableState<BuiltinEntry?>,
): () -> Unit = {
    if (editing.value) builtinMenu.value = entry else if (entry.kind == "search") onOpenSearch()
}

private fun removeBuiltinAction(
    model: LauncherModel,
    entry: BuiltinEntry,
): () -> Unit = { model.removeBuiltin(entry.key) }

private fun widgetSelectAction(
    entry: WidgetEntry,
    widgetMenu: MutableState<WidgetEntry?>,
): () -> Unit = { widgetMenu.value = entry }

private fun appIdLaunchAction(
    state: LauncherState,
    scope: BoxWithConstraintsScope,
    openFolderId: MutableState<String?>,
    onSelectApp: (AppEntry) -> Unit,
    model: LauncherModel,
    editing: MutableState<Boolean>,
    missingShortcut: MutableState<String?>,
): (String) -> Unit = { id ->
    if (id.startsWith("folder:")) {
        openFolderId.value = id
    } else {
        val app = state.apps.firstOrNull { it.id == id }
        if (app != null) {
            if (editing.value) onSelectApp(app) else model.launch(app)
        } else {
            missingShortcut.value = id
        }
    }
}

private fun appIdSelectAction(
    state: LauncherState,
    onSelectApp: (AppEntry) -> Unit,
    scope: BoxWithConstraintsScope,
    openFolderId: MutableState<String?>,
    missingShortcut: MutableState<String?>,
): (String) -> Unit = { id ->
    if (id.startsWith("folder:")) {
        openFolderId.value = id
    } else {
        val app = state.apps.firstOrNull { it.id == id }
        if (app != null) {
            onSelectApp(app)
        } else {
            missingShortcut.value = id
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

/*
 * Lays out the home screen dock as a row of equal-width slots. Each slot is registered with the
 * shared HomeDrag as a drop target keyed "dock:" plus its column index, and shows a WorkspaceTile
 * when the preferences' dock list has an id at that index. Tile gestures are routed by id: ids
 * starting with "folder:" go to the folder callback, and other ids are looked up among the loaded
 * apps. A modifier extension keeps widget bounds in a shared map while the widget is composed.
 */

@Composable
private fun WorkspaceDock(
    preferences: LauncherPreferences,
    state: LauncherState,
    drag: HomeDrag,
    onOpenFolder: (String) -> Unit,
    editing: Boolean,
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
                        DropTarget(dock = column),
                    ),
                contentAlignment = Alignment.TopStart,
            ) {
                // getOrNull leaves a slot empty but still droppable when the dock list is shorter
                // than four; for example, a two-id list fills columns 0 and 1 only.
                val id = preferences.dock.getOrNull(column)
                if (id != null) {
                    WorkspaceTile(
                        id = id,
                        state = state,
                        drag = drag,
                        modifier = Modifier.fillMaxSize(),
                        label = false,
                        onClick = { itemId ->
                            if (itemId.startsWith("folder:")) {
                                onOpenFolder(itemId)
                            } else {
                                val app = state.apps.firstOrNull { app -> app.id == itemId }
                                if (app != null) {
                                    // In select mode a tap adds the app to the selection instead
                                    // of launching it, and an id that matches no loaded app goes
                                    // to onMissing.
                                    if (editing) onSelectApp(app) else model.launch(app)
                                } else {
                                    onMissing(itemId)
                                }
                            }
                        },
                        onMenu = { itemId ->
                            if (itemId.startsWith("folder:")) {
                                onOpenFolder(itemId)
                            } else {
                                val app = state.apps.firstOrNull { app -> app.id == itemId }
                                // A long press selects the app whether or not select mode is on,
                                // while a folder still just opens.
                                if (app != null) onSelectApp(app) else onMissing(itemId)
                            }
                        },
                        editing = editing,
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

/*
 * Draws one home-screen tile for an id that may name a folder or an app, resolving it against the
 * launcher state and falling back to a placeholder name when neither matches. The icon size is
 * derived from the tile's constraints, and the tile is wrapped in drag handling and, when a folder
 * target is given, a drop target. Inside it stacks a badged icon (folder preview, app bitmap or
 * initial letter), an optional one-line label and, while editing, a remove control.
 */

/**
 * Callbacks receive the tile's id rather than capturing it, so callers can share one handler
 * across many tiles.
 */
@Composable
fun WorkspaceTile(
    id: String,
    state: LauncherState,
    drag: HomeDrag,
    modifier: Modifier,
    label: Boolean,
    onClick: (String) -> Unit,
    onMenu: (String) -> Unit,
    folderTarget: DropTarget? = null,
    onHold: (() -> Unit)? = null,
    editing: Boolean = false,
    onRemove: (() -> Unit)? = null
) {
    // Folders are checked before apps, so an id present in both lists renders as a folder.
    val folder = state.preferences.folders.firstOrNull { it.id == id }
    val app = state.apps.firstOrNull { it.id == id }
    val name = folder?.name ?: app?.label ?: "Unavailable app"
    val scheme = MaterialTheme.colorScheme
    BoxWithConstraints(modifier) {
        val density = LocalDensity.current
        // The line height is converted to dp so it can be subtracted from maxHeight; e.g. maxWidth
        // 80dp, maxHeight 90dp and a 16dp line give 90 − 16 − 4 = 70dp, so the icon is at most
        // 70dp. coerceAtLeast(1.dp) keeps the size positive in very short boxes.
        val labelLineHeight = with(density) {
            MaterialTheme.typography.labelMedium.lineHeight.toDp()
        }
        // With a label, the icon leaves room for one label line and its top padding.
        val iconSize = minOf(
            LauncherIconSize,
            maxWidth,
            if (label) (maxHeight - labelLineHeight - 4.dp).coerceAtLeast(1.dp) else maxHeight
        )
        val base = Modifier.fillMaxSize().clip(RoundedCornerShape(16.dp)).homeDraggable(
            drag = drag, key = id, label = name,
            onMenu = { onMenu(id) }, onClick = { onClick(id) },
            icon = app?.icon, onHold = onHold
        ).testTag("home-item:$id")
        // Without folderTarget this is the empty Modifier, so then() leaves the draggable chain
        // unchanged.
        val target = if (folderTarget != null) Modifier.dropTarget(drag, "item:$id", folderTarget, true) else Modifier
        Column(base.then(target), Arrangement.Center, Alignment.CenterHorizontally) {
            BadgeIcon(
                count = when {
                    // Editing mode hides every badge count, including folder totals.
                    editing -> 0
                    folder != null -> folderBadge(folder, state.apps)
                    app != null -> app.badge
                    else -> 0
                },
                name = name,
                modifier = Modifier.size(iconSize),
                content = {
                    when {
                        // Folder preview wins, then the app bitmap; apps without an icon and
                        // unresolved ids get a circle with the name's first letter uppercased.
                        folder != null -> BadgeIconContent(folder, scheme, iconSize, drag, id, app, state.badgesEnabled, name, state)
                        app?.icon != null -> Image(bitmap = app.icon, contentDescription = null, modifier = Modifier.fillMaxSize())
                        else -> Box(
                            Modifier.fillMaxSize().clip(CircleShape).background(scheme.primary),
                            Alignment.Center
                        ) { Text(name.take(1).uppercase(), color = scheme.onPrimary, fontWeight = FontWeight.Bold) }
                    }
                }
            )
            if (label) {
                // Work apps get a suffix; with soft wrap off and one line, a long name is
                // ellipsized instead of growing the tile.
                Text(
                    text = name + if (app?.work == true) " · Work" else "",
                    modifier = Modifier.padding(top = 4.dp),
                    color = scheme.onSurface,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelMedium
                )
            }
        }
        // The remove badge is placed in the outer box, not the Column, so it overlays the top-end
        // corner instead of taking layout space.
        if (editing && onRemove != null) {
            RemoveBadge(name, onRemove, Modifier.align(Alignment.TopEnd), "remove-shortcut:$id")
        }
    }
}

/*
 * Draws the icon for one home-screen slot as a folder tile, an app's own bitmap or a "?"
 * placeholder. BadgeIconContent checks the cases in order, so a non-null folder entry wins over
 * any app. Next comes an app with a loaded icon, and anything else gets the placeholder. The
 * folder case hands off to FolderPreviewContent, which resolves the folder's first four member ids
 * against state.apps to build a 2x2 thumbnail. Drag state only changes the folder's border.
 */

@Composable
private fun BoxScope.BadgeIconContent(
    entry: FolderEntry?,
    scheme: ColorScheme,
    iconSize: Dp,
    drag: HomeDrag,
    key: String?,
    app: AppEntry?,
    showBadges: Boolean,
    contentDescription: String?,
    state: LauncherState,
) {
    when {
        entry != null -> {
            // folder: 2x2 grid of small child icons. The border marks it as the drop target
            // while a dragged app is ready to join it.
            val dropBorder = if (drag.folderReady && drag.target?.folder == key) {
                Modifier.border(2.dp, scheme.primary, LauncherIconShape)
            } else {
                Modifier
            }
            Surface(
                modifier = Modifier.size(iconSize).then(dropBorder),
                shape = LauncherIconShape,
                color = scheme.primaryContainer,
            ) {
                FolderPreviewContent(state, scheme, entry)
            }
        }
        // An app whose icon is null falls through to the placeholder rather than drawing an empty
        // image.
        app?.icon != null -> {
            Image(
                bitmap = app.icon,
                contentDescription = if (!showBadges) contentDescription else null,
                modifier = Modifier.size(iconSize),
                alpha = if (app.paused) 0.45f else 1f,
            )
        }
        else -> {
            Surface(
                modifier = Modifier.size(iconSize),
                shape = LauncherIconShape,
                color = scheme.surfaceVariant,
            ) {
                Box(contentAlignment = Alignment.Center) { Text("?", color = scheme.onSurfaceVariant) }
            }
        }
    }
}

@Composable
private fun FolderPreviewContent(state: LauncherState, scheme: ColorScheme, entry: FolderEntry) {
    Column(
        modifier = Modifier.padding(7.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Cells fill row by row, with index row*2+column giving 0,1 on top and 2,3 below, so only
        // the first four entries of entry.apps appear.
        repeat(2) { row ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(3.dp),
                verticalAlignment = Alignment.Top) {
                repeat(2) { column ->
                    val icon = entry.apps.getOrNull(row * 2 + column)
                        ?.let { state.apps.firstOrNull { a -> a.id == it }?.icon }
                    if (icon != null) {
                        Image(icon, contentDescription = null,
                            modifier = Modifier.weight(1f).aspectRatio(1f))
                    } else {
                        Box(Modifier.weight(1f).aspectRatio(1f).clip(LauncherIconShape)
                            .background(scheme.primary.copy(alpha = 0.25f)))
                    }
                }
            }
        }
    }
}

/*
 * Renders one home-screen widget in Compose. It asks the controller for the widget's host view and
 * shows a placeholder card when there is no view. The view is remembered per entry and controller,
 * and it gets hold and drag listeners while it is shown. It is resized whenever the committed size
 * or the background brightness changes. In edit mode, and for the placeholder, a tinted, bordered
 * overlay on top takes drag, hold and menu gestures.
 */

// Hosts one home-screen widget view, or a placeholder card when the provider is unavailable.
@Composable
private fun HostedWidget(
    entry: WidgetEntry,
    controller: WidgetHostController?,
    editing: Boolean,
    drag: HomeDrag,
    modifier: Modifier,
    onMenu: () -> Unit,
    onHold: () -> Unit,
    committedSize: Pair<Float, Float>
) {
    val colors = MaterialTheme.colorScheme
    // Keyed on entry id, controller and whether the id is bound, so recomposition reuses the same
    // view until the widget is bound again. A null controller, or a null result from view(), leads
    // to the placeholder branch.
    val bound = AppWidgetManager.getInstance(LocalContext.current).getAppWidgetInfo(entry.id) != null
    val view: AppWidgetHostView? = remember(entry.id, controller, bound) { controller?.view(entry) }
    // Holding onHold in updated state lets the listener below always call the newest lambda
    // without restarting the effect.
    val holdState = rememberUpdatedState(onHold)
    // Changing the view or drag runs onDispose first, which clears the old listeners, before new
    // ones are set. Drag is captured directly, which is why it is a key.
    DisposableEffect(view, drag) {
        (view as? LauncherWidgetView)?.setOnHeld { holdState.value() }
        (view as? LauncherWidgetView)?.setOnDrag { source ->
            startWidgetDrag(drag, entry, source)
        }
        onDispose {
            (view as? LauncherWidgetView)?.setOnHeld(null)
            (view as? LauncherWidgetView)?.setOnDrag(null)
            (view as? LauncherWidgetView)?.removeFromParent()
        }
    }
    // A background luminance above 0.5 counts as light. For example, 0.8 gives true and 0.3 gives
    // false.
    val lightBackground = colors.background.luminanceValue() > .5f
    LaunchedEffect(view, committedSize, lightBackground) {
        // Both committed dimensions must be positive, so an unmeasured (0, 0) size never reaches
        // the controller.
        if (view != null && committedSize.first > 0f && committedSize.second > 0f)
            controller?.size(view, committedSize.first, committedSize.second, lightBackground)
    }
    val shape = RoundedCornerShape(20.dp)
    Box(
        modifier = modifier
            .clip(shape)
            .testTag("hosted-widget:${entry.id}"),
        contentAlignment = Alignment.TopStart
    ) {
        if (view != null) {
            // factory hands back the remembered view rather than building one. update re-applies
            // the light-background flag on each recomposition.
            AndroidView(
                factory = { view },
                modifier = Modifier.fillMaxSize(),
                update = { it.setOnLightBackground(colors.background.luminanceValue() > .5f) }
            )
        } else {
            Surface(modifier = Modifier.fillMaxSize(), color = colors.surface) {
                Column(
                    modifier = Modifier.padding(12.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(entry.label)
                    Text(
                        "Provider unavailable · unlock profile or add again",
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
        // Outside edit mode a hosted view handles its own gestures; edit mode and placeholder cards
        // get a draggable overlay.
        if (editing || view == null) {
            // The overlay routes drag and hold through homeDraggable with the entry's key, and a
            // tap opens the menu.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(colors.primary.copy(alpha = 0.08f))
                    .border(1.dp, colors.primary, shape)
                    .homeDraggable(
                        drag = drag,
                        key = entry.key,
                        label = entry.label,
                        onMenu = onMenu,
                        onHold = onHold
                    )
                    .semantics { contentDescription = "${entry.label} widget options" }
            )
        }
    }
}

/*
 * Builds two home-screen bottom sheets: one for a shortcut whose app is unavailable, offering to
 * remove or keep it, and one that hands a widget's options to widgetSheetContent. A helper starts
 * a widget drag from a view.
 */

// Relative luminance from the colour's linear channel weights.
private fun Color.luminanceValue(): Float = red * 0.2126f + green * 0.7152f + blue * 0.0722f

/**
 * Starts the drag with the widget entry's key and label; the last argument is always null.
 */
private fun startWidgetDrag(drag: HomeDrag, entry: WidgetEntry, view: View) = drag.start(view, entry.key, entry.label, null)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun MissingShortcutSheet(id: String, remove: () -> Unit, dismiss: () -> Unit) {
    ModalBottomSheet(onDismissRequest = dismiss) {
        Column(Modifier.fillMaxWidth().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
            Text("Unavailable app", style = MaterialTheme.typography.titleLarge)
            // Shortcut ids carry a prefix before the flattened component name.
            val component = ComponentName.unflattenFromString(id.substringAfter(':'))
            // Without a ':', substringAfter keeps the whole id; if unflattening fails, the raw id
            // is shown instead of a package name.
            Text(component?.packageName ?: id, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text("The app may be removed, disabled or in a locked profile. You can keep its shortcut or remove it from this launcher.")
            // The tag includes the id so tests can target one shortcut; this button calls only
            // remove and leaves closing the sheet to the caller.
            TextButton(onClick = remove, modifier = Modifier.testTag("remove-missing:$id")) { Text("Remove shortcut") }
            TextButton(onClick = dismiss) { Text("Keep") }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun WidgetOptionsSheet(
    widget: WidgetEntry,
    model: LauncherModel,
    controller: WidgetHostController,
    dismiss: () -> Unit
) {
    ModalBottomSheet(onDismissRequest = dismiss) {
        // Passes the sheet's ColumnScope receiver as this, so the content lays out inside the
        // sheet.
        WidgetSheetContent(widget, controller, dismiss, model)
    }
}

/*
 * Renders a sheet of actions for one placed widget: its label and cell size, one-cell resize steps
 * sent to the model, removal through the host controller, and a close button. Every action button
 * ends by calling onClose, so each press dismisses the sheet.
 */

/**
 * The ColumnScope receiver means callers must invoke this inside a column scope, while the content
 * lays itself out in its own nested Column.
 */
@Composable
private fun ColumnScope.WidgetSheetContent(entry: WidgetEntry, controller: WidgetHostController?, onClose: () -> Unit, model: LauncherModel) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(entry.label, style = MaterialTheme.typography.titleLarge)
        Text("${entry.width} × ${entry.height} cells")
        // Resize buttons are shown only for the axes the widget can be resized along.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            if (entry.resizeX) {
                // Each resize button sends a one-cell delta on a single axis for this entry's key,
                // for example Width − passes (-1, 0).
                TextButton(onClick = { model.resizeWidget(entry.key, -1, 0); onClose() }) { Text("Width −") }
                TextButton(onClick = { model.resizeWidget(entry.key, 1, 0); onClose() }) { Text("Width +") }
            }
            if (entry.resizeY) {
                TextButton(onClick = { model.resizeWidget(entry.key, 0, -1); onClose() }) { Text("Height −") }
                TextButton(onClick = { model.resizeWidget(entry.key, 0, 1); onClose() }) { Text("Height +") }
            }
        }
        // With a null controller nothing is removed, but the sheet still closes.
        TextButton(onClick = { controller?.remove(entry); onClose() }, modifier = Modifier.testTag("remove-widget")) { Text("Remove") }
        TextButton(onClick = onClose) { Text("Close") }
    }
}
