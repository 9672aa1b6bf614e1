/*
 * Builds the launcher's home workspace: a horizontal pager of home pages followed by one app
 * library page, with a top action bar, page indicators, a hint line and a dock beneath it.
 * WorkspaceScreen holds the short-lived UI state (edit mode, open folder, widget picker, entry
 * menus, missing-shortcut prompt, widget resize) and connects it to HomeDrag callbacks,
 * LauncherModel changes and the WidgetHostController viewport. Back presses, home requests and
 * folder requests all unwind that state in a fixed order. The two dialogs at the end offer
 * recovery choices for a shortcut that cannot be reached and for an unavailable widget.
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
    var editing by rememberSaveable { mutableStateOf(false) }
    var openFolder by rememberSaveable { mutableStateOf<String?>(null) }
    var widgetMenu by remember { mutableStateOf<WidgetEntry?>(null) }
    var builtinMenu by remember { mutableStateOf<BuiltinEntry?>(null) }
    var picker by rememberSaveable { mutableStateOf(false) }
    var missingShortcut by remember { mutableStateOf<String?>(null) }
    var resize by remember { mutableStateOf<WidgetResize?>(null) }
    var lastPage by remember { mutableIntStateOf(0) }
    val p = state.preferences
    val density = LocalDensity.current.density
    val contentInset = 20.dp
    val insetPx = with(LocalDensity.current) { contentInset.roundToPx() }.toFloat()
    val imeVisible = WindowInsets.ime.getBottom(LocalDensity.current) > 0
    // The page count is the highest page any position uses, plus one, capped at 8, and it is 1
    // when there are no positions. For example, positions on pages 0 and 2 give 3 real pages.
    val realPages = ((p.positions.maxOfOrNull { it.page } ?: 0) + 1).coerceAtMost(8)
    // While editing or dragging, one extra empty page is offered as a drop target.
    val homePages = (realPages + if (editing || drag.key != null) 1 else 0).coerceAtMost(8)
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
    // receives the library index.
    SideEffect { if (!onLibrary) onHomePage(pager.currentPage) }
    // Swipe-down search is allowed only when nothing else claims the screen: no edit mode, no
    // folder, picker, menu or dialog, no drag in progress, and not on the library.
    val searchEnabled = active && !editing && !onLibrary && openFolder == null &&
        !picker && widgetMenu == null && builtinMenu == null &&
        missingShortcut == null && drag.key == null
    // Unlike searchEnabled, this ignores editing, dragging and the library, but it also requires
    // that there is no state error. It decides whether the pager excludes system gestures.
    val gateActive = active && openFolder == null && !picker &&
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
        val target = p.positions.firstOrNull { it.key == id }?.page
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
            resize != null -> resize = null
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
        val from = p.positions.firstOrNull { it.key == drag.key }?.page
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
            val anchor = p.positions.firstOrNull { it.key == target.folder }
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
                    onClick = { model.addFolder(pager.currentPage.coerceAtMost(homePages - 1)) },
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
        if (p.pending != null) Row(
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

        // Each time the pager is placed, its window bounds and the content inset go to the drag
        // controller. The widget host gets the pager size in dp and is marked visible only when
        // nothing covers the pages. User paging is locked during a drag or resize.
        HorizontalPager(
            state = pager,
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .onGloballyPositioned { coordinates ->
                    drag.updatePager(coordinates.boundsInWindow(), insetPx)
                    widgets?.updateViewport(
                        visible = active && !imeVisible && !picker && openFolder == null &&
                            widgetMenu == null && builtinMenu == null && missingShortcut == null,
                        prefs = p,
                        widthDp = coordinates.size.width / density,
                        heightDp = coordinates.size.height / density,
                    )
                }
                .then(if (gateActive) Modifier.systemGestureExclusion() else Modifier)
                .testTag("home-pages"),
            userScrollEnabled = drag.key == null && resize == null
        ) { page ->
            if (page == homePages) {
                // The page after the last home page always shows the library.
                Library(model, onMenu)
            } else {
                // Each home page receives nativeAreas so it can record the bounds of its
                // self-handling views for the search gesture above.
                HomePage(
                    page = page,
                    model = model,
                    state = state,
                    drag = drag,
                    onSearch = onSearch,
                    editing = editing,
                    gesturesEnabled = active,
                    onFolder = { openFolder = it },
                    widgets = widgets,
                    resize = resize,
                    onResize = { resize = it },
                    onMenu = onMenu,
                    onWidgetMenu = { widgetMenu = it },
                    onMissingShortcut = { missingShortcut = it },
                    onBuiltinMenu = { builtinMenu = it },
                    nativeAreas = nativeAreas,
                )
            }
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
            Dock(
                model = model,
                state = state,
                drag = drag,
                prefs = p,
                editing = editing,
                onMenu = onMenu,
                onFolder = { openFolder = it },
                onMissingShortcut = { missingShortcut = it },
            )
        }
    }

    // The folder sheet is composed after the Column so it draws over it. If the id matches no
    // folder, nothing is shown.
    openFolder?.let { id ->
        p.folders.firstOrNull { it.id == id }?.let { folder ->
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
        WidgetSheet(entry, model, widgets) { widgetMenu = null }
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
internal fun MissingShortcutSheet(
    shortcut: String,
    onRemove: () -> Unit,
    onDismiss: () -> Unit,
) {
    // A display prefix is stripped before the key is parsed as an intent URI. The label comes from
    // the package, then the last segment of the action (for example VIEW from
    // android.intent.action.VIEW), then the word Shortcut.
    val intent = AuroraContract.parseUri(shortcut.removePrefix("Shortcut · "))
    val label = intent?.`package`
        ?: intent?.action?.substringAfterLast('.')
        ?: "Shortcut"
    // Both Cancel and an outside dismissal call onDismiss, and only Remove calls onRemove.
    Dialog(onDismissRequest = onDismiss) {
        Surface(color = MaterialTheme.colorScheme.surface) {
            Column(Modifier.width(280.dp).padding(20.dp)) {
                Text("Shortcut unavailable", style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(8.dp))
                Text(
                    "$label could not be reached. Remove it from the Workspace?",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Spacer(Modifier.height(16.dp))
                Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp, Alignment.End)) {
                    TextButton(onClick = onDismiss) { Text("Cancel") }
                    TextButton(onClick = onRemove) { Text("Remove") }
                }
            }
        }
    }
}

@Composable
internal fun WidgetSheet(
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
    val info = widgets?.find(entry.package_)
    val label = remember(info) { info?.let { widgets?.label(it) } }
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
                    if (info != null && widgets != null && widgets.canBind(info)) {
                        TextButton(
                            onClick = {
                                onDismiss()
                                launchAuroraApi {
                                    // If the provider needs no configuration, setup is finished at
                                    // once and the widget is shown again. Otherwise setup begins
                                    // with a resume tag naming this entry, and the activity's
                                    // setup flow starts only when the context is a MainActivity.
                                    val configured = widgets.configurable(info)
                                    if (configured) widgets.finishSetup(info)
                                    else widgets.beginSetup(info, "resume:${entry.id}")
                                    if (configured) model.showWidget(entry.id)
                                    else (context as? MainActivity)?.startWidgetSetup()
                                }
                            }
                        ) { Text(if (widgets.configurable(info)) "Click to re-add" else "Reconfigure") }
                    }
                }
            }
        }
    }
}
