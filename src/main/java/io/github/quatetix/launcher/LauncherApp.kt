/*
 * Root composable of the launcher: it collects the model's state, resolves the theme and keeps the
 * UI flags (drawer, search, search query, settings, selected app, folder picker, page). These
 * flags go down to LauncherAppContent as state holders, which it reads and changes. Home requests
 * and home drags reset some of them. Wallpaper visibility and bar style are derived from the flags
 * and reported to the host through callbacks.
 */
package io.github.quatetix.launcher

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.foundation.Canvas
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import io.github.quatetix.shared.settings.AuroraActionBar
import io.github.quatetix.shared.settings.AuroraTextAction
import io.github.quatetix.shared.settings.SettingsButton
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Surface
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.FilterChip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import io.github.quatetix.shared.settings.SettingsAbout
import io.github.quatetix.shared.settings.SettingsGroup
import io.github.quatetix.shared.settings.SettingsLink
import io.github.quatetix.shared.settings.SettingsPage
import io.github.quatetix.shared.settings.SettingsToggle
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.ui.text.style.TextOverflow

@Composable
fun LauncherApp(
    model: LauncherModel,
    homeRequest: Int = 0,
    onDefault: () -> Unit,
    onWallpaper: (Boolean) -> Unit = {},
    onBars: (Boolean) -> Unit = {},
    widgets: WidgetHostController? = null,
    onChooseWallpaperPhoto: () -> Unit = {},
    onWallpaperSettings: () -> Unit = {},
) {
    val launcherState = model.state.collectAsState()
    val state by launcherState
    // Only the exact strings "dark" and "light" force a theme; any other value follows the system
    // setting.
    val darkTheme = when (state.preferences.theme) {
        "dark" -> true
        "light" -> false
        else -> isSystemInDarkTheme()
    }
    // Saveable flags survive recreation. The search flag, selected app and folder request use plain
    // remember and start empty again.
    val drawerOpen = rememberSaveable { mutableStateOf(false) }
    val showSearch = remember { mutableStateOf(false) }
    val searchQuery = rememberSaveable { mutableStateOf("") }
    val settingsOpen = rememberSaveable { mutableStateOf(false) }
    val selectedApp = remember { mutableStateOf<AppEntry?>(null) }
    val chooseFolderApps = rememberSaveable { mutableStateOf(false) }
    val folderRequest = remember { mutableStateOf<String?>(null) }
    val pageIndex = rememberSaveable { mutableIntStateOf(0) }
    val keyboard = LocalSoftwareKeyboardController.current
    // onStart is reassigned on every recomposition, so it always captures the current keyboard
    // controller.
    val drag = rememberHomeDrag()

    // A drag on the home screen closes the drawer and the app detail and
    // hides the keyboard.
    drag.onStart = {
        drawerOpen.value = false
        selectedApp.value = null
        keyboard?.hide()
    }

    // A new home request resets the launcher: close the drawer, settings,
    // app detail, folder picker and keyboard.
    LaunchedEffect(homeRequest) {
        // The effect also runs on first composition. A repeated equal homeRequest does not rerun
        // it. The search query, page index and search flag are left as they are.
        drawerOpen.value = false
        settingsOpen.value = false
        selectedApp.value = null
        chooseFolderApps.value = false
        folderRequest.value = null
        keyboard?.hide()
    }

    // The photo wallpaper shows behind the desktop unless the drawer covers
    // it; the bars use the dark style over it, except while settings are open.
    val showWallpaper = state.preferences.wallpaper && !drawerOpen.value
    // Example: light theme, wallpaper on, drawer closed, settings closed gives true; opening
    // settings makes it false.
    val darkBars = darkTheme || (showWallpaper && !settingsOpen.value)

    // The effects below are keyed only on the value, so a new callback lambda from the caller does
    // not restart them, yet they still call the newest one.
    val currentOnWallpaper by rememberUpdatedState(onWallpaper)
    val currentOnBars by rememberUpdatedState(onBars)
    // Fires on first composition as well, so the host always gets the starting value.
    LaunchedEffect(showWallpaper) { currentOnWallpaper(showWallpaper) }
    LaunchedEffect(darkBars) { currentOnBars(darkBars) }

    // Back closes the drawer when nothing else is open over it; otherwise it
    // is left unhandled here.
    BackHandler(
        enabled = drawerOpen.value && selectedApp.value == null && !settingsOpen.value && !chooseFolderApps.value,
    ) {
        drawerOpen.value = false
        keyboard?.hide()
    }

    // The theme gets darkBars rather than darkTheme, so content over the wallpaper uses dark
    // styling even in light mode; LauncherAppContent still receives the plain darkTheme.
    AuroraTheme(dark = darkBars) {
        LauncherAppContent(
            model = model,
            launcherState = launcherState,
            isDark = darkTheme,
            homeRequest = homeRequest,
            drawerOpen = drawerOpen,
            showSearch = showSearch,
            searchQuery = searchQuery,
            settingsOpen = settingsOpen,
            selectedApp = selectedApp,
            folderPickerOpen = chooseFolderApps,
            folderRequest = folderRequest,
            workspacePage = pageIndex,
            drag = drag,
            keyboard = keyboard,
            widgetHost = widgets,
            onDefault = onDefault,
            onChooseWallpaperPhoto = onChooseWallpaperPhoto,
            onWallpaperSettings = onWallpaperSettings,
        )
    }
}

/*
 * Builds the launcher screen as one full-size Box whose children are stacked in order, so later
 * layers draw above earlier ones. A set of caller-owned MutableState flags (drawerOpen,
 * settingsOpen, selectedApp, folderPickerOpen) decides which overlays exist, and the callbacks passed to
 * each child flip those flags. While any overlay flag is set, the workspace is disabled and
 * removed from the accessibility tree. The error dialog and loading spinner follow launcherState,
 * not the flags.
 */

// Lays out the launcher body: the backdrop, workspace, app drawer, folder picker,
// settings, app actions, error dialog and loading indicator.
@Composable
private fun LauncherAppContent(
    isDark: Boolean,
    launcherState: State<LauncherState>,
    model: LauncherModel,
    drawerOpen: MutableState<Boolean>,
    showSearch: MutableState<Boolean>,
    settingsOpen: MutableState<Boolean>,
    selectedApp: MutableState<AppEntry?>,
    folderPickerOpen: MutableState<Boolean>,
    folderRequest: MutableState<String?>,
    workspacePage: MutableIntState,
    searchQuery: MutableState<String>,
    widgetHost: WidgetHostController?,
    drag: HomeDrag,
    keyboard: SoftwareKeyboardController?,
    onDefault: () -> Unit,
    onChooseWallpaperPhoto: () -> Unit,
    onWallpaperSettings: () -> Unit,
    homeRequest: Int,
) {
    val colors = MaterialTheme.colorScheme
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // The wallpaper is drawn only when the preference is on and the drawer is closed.
        AuroraBackdrop(isDark, launcherState.value.preferences.wallpaper && !drawerOpen.value)
        // Alpha 0 hides the workspace while the drawer is open, but it stays composed and keeps
        // its state. The semantics condition matches the enabled condition below, so the workspace
        // is hidden from accessibility exactly when it ignores input.
        Box(
            modifier = Modifier
                .alpha(if (drawerOpen.value) 0f else 1f)
                .then(
                    if (!drawerOpen.value && !settingsOpen.value && selectedApp.value == null && !folderPickerOpen.value) Modifier
                    else Modifier.clearAndSetSemantics { }
                ),
            contentAlignment = Alignment.TopStart,
        ) {
            // The workspace clears folderRequest through onFolderRequestHandled; page changes are
            // written back into workspacePage.
            WorkspaceScreen(
                model = model,
                state = launcherState.value,
                drag = drag,
                widgets = widgetHost,
                homeRequest = homeRequest,
                onSearch = {
                    showSearch.value = true
                    drawerOpen.value = true
                },
                onSettings = { settingsOpen.value = true },
                onMenu = { selectedApp.value = it },
                active = !drawerOpen.value && !settingsOpen.value && selectedApp.value == null && !folderPickerOpen.value,
                folderRequest = folderRequest.value,
                onFolderRequestHandled = { folderRequest.value = null },
                onHomePage = { workspacePage.intValue = it },
            )
        }
        if (drawerOpen.value) {
            // This scrim sits above the invisible workspace and consumes every pointer change, so
            // touches cannot reach the workspace while the drawer is open.
            Box(
                Modifier
                    .fillMaxSize()
                    .pointerInput(Unit) {
                        // Swallow every pointer event so nothing behind the drawer reacts.
                        awaitPointerEventScope {
                            // The loop ends only when the pointerInput coroutine is cancelled,
                            // which happens when the drawer closes and this Box leaves
                            // composition; the Unit key keeps the handler from restarting on
                            // recomposition.
                            while (true) {
                                awaitPointerEvent().changes.forEach { it.consume() }
                            }
                        }
                    }
                    .clearAndSetSemantics { },
            )
        }
        // The drawer is a separate later child, so it draws above the scrim and still receives
        // input.
        if (drawerOpen.value) {
            // While the folder picker is open, the drawer underneath is hidden from accessibility.
            Box(Modifier.then(if (folderPickerOpen.value) Modifier.clearAndSetSemantics { } else Modifier)) {
                AppDrawer(
                    state = launcherState.value,
                    focusSearch = showSearch.value,
                    onBack = {
                        keyboard?.hide()
                        drawerOpen.value = false
                    },
                    onSettings = { settingsOpen.value = true },
                    onLaunch = model::launch,
                    onMenu = { selectedApp.value = it },
                    drag = drag,
                    onSelect = { query ->
                        searchQuery.value = query
                        if (query.isBlank()) {
                            // A blank query only hides the keyboard and leaves folderPickerOpen
                            // unchanged.
                            keyboard?.hide()
                        } else if (!folderPickerOpen.value) {
                            // Only the first non-blank query opens the picker. Typing "ma" opens
                            // it on "m", and "a" then only updates searchQuery, which the picker
                            // reads.
                            folderPickerOpen.value = true
                            keyboard?.show()
                        }
                    },
                )
            }
        }
        // onAdd returns createFolderFromApps' result to the picker. On false, no flag changes, so
        // the picker stays open.
        if (folderPickerOpen.value) FolderAppPicker(
            state = launcherState.value,
            initialQuery = searchQuery.value,
            onDismiss = { folderPickerOpen.value = false },
            onAdd = { apps, folderId, title ->
                // The helper hands the folder's id, new or existing, to the workspace as
                // folderRequest, so the folder opens on Home.
                val saved = createFolderFromApps(model, workspacePage, folderPickerOpen, showSearch, folderRequest, apps, folderId, title)
                if (saved) {
                    // After a successful save, the workspace returns to page 0 and the picker and
                    // drawer close.
                    workspacePage.intValue = 0
                    folderPickerOpen.value = false
                    drawerOpen.value = false
                }
                saved
            },
        )
        // The arguments are positional, so their order must match LauncherSettings' parameter
        // order.
        if (settingsOpen.value) LauncherSettings(launcherState.value, { settingsOpen.value = false }, onDefault, model::setTheme, model::setColumns, model::setWallpaper, onChooseWallpaperPhoto, onWallpaperSettings, model::badgesEnabled)
        selectedApp.value?.let { entry ->
            val prefs = launcherState.value.preferences
            // Each action calls the model first and then clears selectedApp, which closes the
            // sheet; onDismiss only clears it.
            AppActions(
                app = entry,
                preferences = prefs,
                onDismiss = { selectedApp.value = null },
                onPin = { pinned -> model.pin(entry, pinned); selectedApp.value = null },
                onRemove = { model.remove(entry); selectedApp.value = null },
                onMove = { position -> model.move(entry, position); selectedApp.value = null },
                onInfo = { model.details(entry); selectedApp.value = null },
            )
        }
        launcherState.value.error?.let {
            // Shown while state.error is non-null. Both the confirm button and an outside dismiss
            // clear the error, and Refresh also reloads after clearing.
            AlertDialog(
                onDismissRequest = model::dismissError,
                confirmButton = { TextButton(onClick = model::dismissError) { Text("Dismiss") } },
                dismissButton = { TextButton(onClick = { model.dismissError(); model.refresh() }) { Text("Refresh") } },
                title = { Text("Something went wrong") },
                text = { Text(it) }
            )
        }
        // Drawn last, so the centred spinner sits above every other layer while loading is true.
        if (launcherState.value.loading) CircularProgressIndicator(Modifier.align(Alignment.Center), color = colors.primary)
    }
}

/*
 * Launcher UI state lives in Compose MutableState holders, and these helpers update it. The search
 * handlers hide the software keyboard and flip visibility flags. The folder helper asks
 * LauncherModel to build a folder, then closes the folder dialog and search and selects the new
 * folder. The backdrop draws either a scrim over the device wallpaper or a layered, theme-colored
 * background.
 */

// Search dismissal and submission handlers, the folder creation helper, and the AuroraBackdrop canvas.
private fun dismissSearch(keyboard: SoftwareKeyboardController?, searchVisible: MutableState<Boolean>) {
    // A null keyboard controller only skips the hide; the visibility flag is still cleared.
    searchVisible.value = false
    keyboard?.hide()
}

private fun onSearchSubmit(
    keyboard: SoftwareKeyboardController?,
    query: MutableState<String>,
    folderDialogVisible: MutableState<Boolean>,
    submitted: String,
) {
    // Submitting keeps search visible, stores the text as the query and opens the folder dialog.
    query.value = submitted
    keyboard?.hide()
    folderDialogVisible.value = true
}

private fun createFolderFromApps(
    model: LauncherModel,
    page: MutableIntState,
    folderPickerOpen: MutableState<Boolean>,
    searchVisible: MutableState<Boolean>,
    folderRequest: MutableState<String?>,
    apps: List<String>,
    targetFolderId: String?,
    folderName: String,
): Boolean {
    // A null id from the model leaves dialog, search and selection untouched and makes this return
    // false.
    val folderId = model.addAppsToFolder(apps, targetFolderId, folderName, page.intValue)
    folderId?.let {
        folderPickerOpen.value = false
        searchVisible.value = false
        folderRequest.value = it
    }
    return folderId != null
}

@Composable
private fun AuroraBackdrop(dark: Boolean, deviceWallpaper: Boolean) {
    val colors = MaterialTheme.colorScheme
    Canvas(Modifier.fillMaxSize()) {
        // With the device wallpaper, the scrim fades from 68% black at the top to 38% at the
        // bottom, and return@Canvas skips every themed layer below.
        if (deviceWallpaper) {
            drawRect(
                brush = Brush.verticalGradient(
                    listOf(
                        Color.Black.copy(alpha = 0.68f),
                        Color.Black.copy(alpha = 0.38f),
                    ),
                ),
            )
            return@Canvas
        }
        drawRect(colors.background)
        // The glow centers at 90% width and 20% height with a radius of 55% height, and it is
        // stronger in dark mode.
        drawRect(
            brush = Brush.radialGradient(
                listOf(colors.primary.copy(alpha = if (dark) 0.22f else 0.12f), Color.Transparent),
                center = Offset(size.width * 0.9f, size.height * 0.2f),
                radius = size.height * 0.55f,
            ),
        )
        drawRect(
            brush = Brush.radialGradient(
                listOf(Color(0xFF69C8D0).copy(alpha = if (dark) 0.13f else 0.1f), Color.Transparent),
                center = Offset(0f, size.height * 0.7f),
                radius = size.height * 0.4f,
            ),
        )
        repeat(6) { index ->
            val y = size.height * (0.28f + index * 0.025f)
            val path = Path().apply {
                // The curve starts at -40% width and ends at 140% width, so it runs past both
                // edges.
                moveTo(-size.width * 0.4f, y)
                cubicTo(
                    size.width * 0.6f, size.height * 0.04f,
                    size.width * 0.1f, size.height * 0.65f,
                    size.width * 1.4f, size.height * (0.48f + index * 0.03f),
                )
            }
            drawPath(
                path = path,
                color = colors.primary.copy(alpha = if (dark) 0.08f else 0.06f),
                style = Stroke(width = 1.5.dp.toPx()),
            )
        }
    }
}

/*
 * Renders the launcher's app drawer as a Compose screen. It has a header with back, select and
 * settings actions, a scrolling list of apps, and a search field below the list. The query is kept
 * in saveable state and passed to searchApps, and the results are grouped by heading into
 * sections. While the query is blank, a collapsible Recent block sits above the sections. It is
 * filled from recent apps or, if there are none, from pinned apps. Every launch, whether from a
 * row or from the keyboard's search action, goes through one wrapper that hides the keyboard only
 * when onLaunch reports success.
 */

// The app drawer: the back and settings actions, the alphabetical list of apps and the search field.
@Composable
private fun AppDrawer(
    state: LauncherState,
    focusSearch: Boolean,
    onBack: () -> Unit,
    onSettings: () -> Unit,
    onLaunch: (AppEntry) -> Boolean,
    onMenu: (AppEntry) -> Unit,
    drag: HomeDrag,
    onSelect: (String) -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    // rememberSaveable keeps the typed query across configuration changes such as rotation, so the
    // filtered list is not reset.
    var query by rememberSaveable { mutableStateOf("") }
    val results = remember(state.apps, query) { searchApps(state.apps, query) }
    // groupBy keeps headings, and apps within each heading, in the order they first appear, so the
    // section order follows the order searchApps returns.
    val sections = remember(results) { results.groupBy { it.heading } }
    val focus = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current
    // Paused apps are removed before take(8), so a paused app never takes one of the eight
    // suggestion slots.
    val suggestions = remember(state.apps, state.recent) { orderedApps(state.apps, state.recent).filterNot { it.paused }.take(8) }
    val recentSuggestions = remember(suggestions, state.apps, state.preferences) {
        // The fallback runs only when suggestions is empty. It checks pinned places in the order
        // home, folder apps, then dock, and distinctBy keeps only the first entry for each id, so
        // an app pinned both on home and in the dock appears once.
        suggestions.ifEmpty {
            val pinned = state.preferences.home + state.preferences.folders.flatMap { it.apps } + state.preferences.dock
            orderedApps(state.apps, pinned).filterNot { it.paused }.distinctBy { it.id }.take(8)
        }
    }
    // Remembering the lambda keyed on onLaunch and keyboard gives every row the same instance
    // until one of them changes. The trailing Unit fixes the lambda's result as Unit, whatever the
    // if yields.
    val launchApp = remember(onLaunch, keyboard) {
        { app: AppEntry ->
            if (onLaunch(app)) keyboard?.hide()
            Unit
        }
    }
    // Remembers whether the Recent block is open across configuration changes; it starts expanded.
    var recentExpanded by rememberSaveable { mutableStateOf(true) }
    // The background is applied before the insets paddings, so it fills the whole screen.
    // imePadding lifts the search field at the bottom above the soft keyboard.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.background.copy(alpha = 0.82f))
            .safeDrawingPadding()
            .imePadding()
            .padding(horizontal = 20.dp)
            .testTag("app-drawer"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(modifier = Modifier.height(64.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, modifier = Modifier.testTag("drawer-back")) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "Home", tint = colors.onBackground)
            }
            Text("Search", modifier = Modifier.weight(1f), color = colors.onBackground, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            AuroraActionBar {
                // Passes the current query to onSelect as typed, which can be an empty string.
                AuroraTextAction(onClick = { onSelect(query) }, modifier = Modifier.testTag("select-folder-apps")) { Text("Select") }
                SettingsButton(onClick = onSettings)
            }
        }
        // weight(1f) gives the list all the height the header and search field leave, which keeps
        // the search field at the bottom.
        LazyColumn(Modifier.weight(1f).testTag("alphabetical-apps"), contentPadding = PaddingValues(bottom = 24.dp)) {
            // A query of only spaces counts as blank and hides Recent, while searchApps still
            // receives those spaces.
            if (query.isBlank() && recentSuggestions.isNotEmpty()) item {
                Column(Modifier.fillMaxWidth().padding(bottom = 16.dp)) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(18.dp))
                            .clickable { recentExpanded = !recentExpanded }
                            .padding(vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text("Recent", Modifier.weight(1f), color = colors.primary, fontWeight = FontWeight.Bold)
                        Icon(
                            if (recentExpanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
                            contentDescription = if (recentExpanded) "Collapse recent apps" else "Expand recent apps",
                            tint = colors.primary,
                        )
                    }
                    if (recentExpanded) {
                        // Recent rows use a different test-tag prefix, because the same app can
                        // also appear in its alphabetical section.
                        recentSuggestions.forEach { app ->
                            AppRow(app, query.isBlank(), launchApp, onMenu, drag, Modifier.fillMaxWidth().testTag("recent-${app.id}"))
                        }
                    }
                }
            }
            sections.forEach { (heading, apps) ->
                item { Text(heading, color = colors.primary, fontWeight = FontWeight.Bold, modifier = Modifier.fillMaxWidth().padding(top = 12.dp, bottom = 8.dp)) }
                // LazyColumn throws if two items share a key, so app ids must be unique across all
                // sections. Recent rows avoid clashing because they all sit inside one unkeyed
                // item.
                items(apps, key = { it.id }) { app -> AppRow(app, query.isBlank(), launchApp, onMenu, drag, Modifier.fillMaxWidth().testTag("drawer-${app.id}")) }
            }
        }
        // The keyboard's search action launches only when exactly one result matches. With zero or
        // several results, singleOrNull returns null and nothing happens.
        OutlinedTextField(
            query,
            { query = it },
            Modifier.fillMaxWidth().padding(vertical = 8.dp).focusRequester(focus).testTag("app-search"),
            placeholder = { Text("Search apps") },
            leadingIcon = { Icon(Icons.Filled.Search, null) },
            trailingIcon = { if (query.isNotEmpty()) IconButton({ query = "" }) { Icon(Icons.Filled.Close, "Clear") } },
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { results.singleOrNull()?.let(launchApp) }),
            shape = RoundedCornerShape(28.dp),
        )
        // The effect restarts whenever focusSearch changes. Focus is requested and the keyboard
        // shown only when it becomes true; switching to false leaves focus as it was.
        LaunchedEffect(focusSearch) { if (focusSearch) { focus.requestFocus(); keyboard?.show() } }
    }
}

// One drawer row: the icon with its badge, the name and, while a search runs, the package name, so
// a match on the package shows why the app is listed. A tap launches, a hold opens the app's
// actions, and a drag carries the app to Home.
@Composable
private fun AppRow(
    app: AppEntry,
    browsing: Boolean,
    onLaunch: (AppEntry) -> Unit,
    onMenu: (AppEntry) -> Unit,
    drag: HomeDrag,
    modifier: Modifier,
) {
    val colors = MaterialTheme.colorScheme
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(18.dp))
            .homeDraggable(drag, app.id, app.label, { onMenu(app) }, { onLaunch(app) }, app.icon)
            .padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BadgeIcon(app.badge, app.label, Modifier.size(LauncherListIconSize)) {
            val icon = app.icon
            // Paused apps keep their bitmap but draw it at 45% opacity, as on Home.
            if (icon != null) Image(icon, null, Modifier.fillMaxSize(), alpha = if (app.paused) 0.45f else 1f)
            else Surface(Modifier.fillMaxSize(), shape = LauncherIconShape, color = colors.primaryContainer) {
                Box(contentAlignment = Alignment.Center) { Text(app.label.take(1), color = colors.onPrimaryContainer) }
            }
        }
        Column(Modifier.weight(1f)) {
            Text(app.label + if (app.work) " · Work" else "", color = colors.onBackground, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (!browsing) Text(app.component.packageName, color = colors.onSurfaceVariant, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/*
 * Fills a LazyListScope with the drawer's rows in a fixed order: an optional recent block, one
 * matches item, then a heading item and app items for each sections entry, in the map's iteration
 * order. The recent block and the section rows share the same launch and favorite callbacks. The
 * caller owns recentExpanded; it is read here for the toggle label and also passed to
 * recentAppsSection.
 */

// Builds the app drawer's lazy list: the recent-apps block with its show more or less toggle,
// the search matches, and the grouped sections of apps.
private fun LazyListScope.appDrawerContent(
    recentApps: List<AppEntry>,
    sections: Map<String, List<AppEntry>>,
    query: MutableState<String>,
    scheme: ColorScheme,
    recentShown: List<AppEntry>,
    recentExpanded: MutableState<Boolean>,
    onLaunch: (AppEntry) -> Unit,
    onMenu: (AppEntry) -> Unit,
    drag: HomeDrag,
    matches: List<AppEntry>,
    launcherState: LauncherState,
    onClearSearch: () -> Unit,
) {
    // The recent block is added only when the query is empty or whitespace-only and recentApps is
    // non-empty, so typing any visible character removes it.
    if (query.value.isBlank() && recentApps.isNotEmpty()) {
        item(key = "recent-apps") {
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The title follows recentShown rather than recentApps, so an empty recentShown
                // with non-empty recentApps shows "Quick apps".
                Text(
                    text = if (recentShown.isNotEmpty()) "Recently opened" else "Quick apps",
                    color = scheme.onBackground,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f),
                )
                // The toggle appears only with five or more recent apps; with exactly 4 there is
                // no button.
                if (recentApps.size > 4) {
                    // Flipping the caller's MutableState recomposes this label and the
                    // recentAppsSection that reads the same state.
                    AuroraTextAction(
                        onClick = { recentExpanded.value = !recentExpanded.value },
                        modifier = Modifier.testTag("recent-toggle"),
                    ) {
                        Text(if (recentExpanded.value) "Show less" else "Show more")
                    }
                }
            }
            Surface(
                modifier = Modifier.fillMaxWidth().testTag("recent-apps"),
                shape = RoundedCornerShape(26.dp),
                color = scheme.surface.copy(alpha = 0.88f),
            ) {
                recentAppsSection(
                    recent = recentApps,
                    expanded = recentExpanded,
                    onClick = onLaunch,
                    onLongClick = onMenu,
                    drag = drag,
                )
            }
        }
    }
    // This item is always emitted, even when matches is empty or the query is blank.
    item(key = "matches") {
        drawerHeaderSection(matches, launcherState, scheme, onClearSearch, query)
    }
    // Every key in the list must be unique, and lazy lists throw on a repeated key, so an app id
    // must never equal another app's id, "matches", "recent-apps" or a "heading:" key.
    sections.forEach { (letter, apps) ->
        item(key = "heading:$letter") {
            Text(
                text = letter,
                color = scheme.primary,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(top = 16.dp, bottom = 6.dp),
            )
        }
        // Section rows reuse onMenu and onLaunch, so grouped apps launch and
        // favorite through the same callbacks as recent ones.
        items(
            apps,
            key = { it.id },
        ) { AppRow(it, query.value.isBlank(), onLaunch, onMenu, drag, Modifier.fillMaxWidth()) }
    }
}

/*
 * Builds the launcher's settings screen as a Compose page of grouped rows, reading the current
 * LauncherState and passing every user choice back through caller-supplied callbacks. The function
 * keeps no state of its own: chip selection, link text and toggle position all derive from state,
 * so a change appears only after the caller updates state and recomposition runs. Test tags on
 * each control give UI tests stable handles.
 */

@Composable
private fun LauncherSettings(
    state: LauncherState,
    onDismiss: () -> Unit,
    onDefault: () -> Unit,
    onTheme: (String) -> Unit,
    onColumns: (Int) -> Unit,
    onWallpaper: (Boolean) -> Unit,
    onChoosePhoto: () -> Unit,
    onWallpaperSettings: () -> Unit,
    onBadges: (Boolean) -> Unit,
) {
    // Read once in composable scope and handed to homeScreenGroup, since colorScheme can only be
    // read during composition.
    val scheme = MaterialTheme.colorScheme

    SettingsPage(
        title = "Launcher",
        onClose = onDismiss,
        closeTestTag = "close-settings",
    ) {
        SettingsGroup("Default app") {
            // Title, value and content description all switch on state.defaultHome, while the same
            // onDefault callback serves both cases.
            SettingsLink(
                title = if (state.defaultHome) "Default home app" else "Make Aurora your home",
                value = if (state.defaultHome) "Aurora opens when you go Home." else "Choose Aurora in Android’s home app chooser.",
                onClick = onDefault,
                modifier = Modifier.testTag("choose-default-home").semantics {
                    contentDescription = if (state.defaultHome) "Home app settings" else "Set as default"
                },
            )
        }

        SettingsGroup("Appearance") {
            Text("Theme", fontWeight = FontWeight.Medium)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A chip shows as selected only when preferences.theme equals its option exactly,
                // and its label capitalises the first letter, so "dark" reads "Dark".
                listOf("system", "light", "dark").forEach { option ->
                    FilterChip(
                        selected = state.preferences.theme == option,
                        onClick = remember(onTheme, option) { { onTheme(option) } },
                        label = { Text(option.replaceFirstChar { it.uppercase() }) },
                        modifier = Modifier.testTag("theme:$option"),
                    )
                }
            }
        }

        SettingsGroup("Background") {
            SettingsLink(
                title = "Choose photo",
                value = "Pick a photo, then crop and apply it in Android’s wallpaper preview.",
                onClick = onChoosePhoto,
                modifier = Modifier.testTag("choose-wallpaper-photo"),
            )
            SettingsLink(
                title = "Wallpaper & style",
                value = "Choose Android wallpapers, including live wallpapers where supported.",
                onClick = onWallpaperSettings,
                modifier = Modifier.testTag("wallpaper-settings"),
            )
            // The switch mirrors state.preferences.wallpaper and only reports taps through
            // onWallpaper, so it stays unchanged until the caller writes the new value into state.
            SettingsToggle(
                title = "Use device wallpaper",
                checked = state.preferences.wallpaper,
                onCheckedChange = onWallpaper,
                subtitle = "Turn off for the Aurora background. Applying a new Home wallpaper turns this on.",
                modifier = Modifier.testTag("device-wallpaper"),
            )
        }
        // The home-screen rows run in the group's column scope, so they are placed inside this
        // group.
        SettingsGroup("Home screen") { homeScreenGroup(state, onBadges, scheme, onColumns) }
        SettingsAbout(appName = "Launcher", versionName = BuildConfig.VERSION_NAME)
    }
}

/*
 * Two private composables for the launcher: the settings page's Home screen group with a badge
 * toggle and a 4/5 column choice, and a per-app action sheet. Both read their values only from
 * parameters and report every change back through callbacks, so the caller holds the state and
 * decides when the sheet is shown. The action sheet first works out where the app sits before
 * handing off to AppActionsSheetContent.
 */

@Composable
private fun ColumnScope.homeScreenGroup(
    state: LauncherState,
    onBadgesChange: (Boolean) -> Unit,
    scheme: ColorScheme,
    onColumnsChange: (Int) -> Unit,
) {
    SettingsToggle(
        "App badges",
        state.badgesEnabled,
        onBadgesChange,
        "Unread Inbox mail and unfinished tasks for today or overdue.",
        Modifier.testTag("app-badges"),
    )
    Text("Home grid", fontWeight = FontWeight.Medium)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Only 4 and 5 are offered; a chip is selected when it equals preferences.columns,
        // so columns = 5 marks "5 columns", and any other stored value leaves both
        // unselected.
        listOf(4, 5).forEach { count ->
            FilterChip(
                selected = state.preferences.columns == count,
                onClick = { onColumnsChange(count) },
                label = { Text("$count columns") },
                modifier = Modifier.testTag("columns:$count"),
            )
        }
    }
    Text(
        "Six rows, with a separate saved layout for each column setting.",
        color = scheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
    Text(
        "Hold an item or empty space to edit Home. Drag to move; pause over an app to make a folder. Swipe down for app search; swipe past your last Home page for App Library.",
        color = scheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}

@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
private fun AppActions(
    app: AppEntry,
    preferences: LauncherPreferences,
    onDismiss: () -> Unit,
    onPin: (Boolean) -> Unit,
    onRemove: () -> Unit,
    onMove: (Int) -> Unit,
    onInfo: () -> Unit,
) {
    // firstOrNull means that if the id appears in several folders, only the first folder in the
    // list is used.
    val folder = preferences.folders.firstOrNull { app.id in it.apps }
    // True when the app is on Home, in the dock or in any folder.
    val inLauncher = app.id in preferences.home || app.id in preferences.dock || folder != null
    // The list the app currently sits in: its folder, the dock, or Home
    val apps = folder?.apps ?: if (app.id in preferences.dock) {
        preferences.dock
    } else {
        preferences.home
    }
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    ) {
        AppActionsSheetContent(app, preferences, onPin, inLauncher, onRemove, onDismiss, onMove, apps, folder, onInfo)
    }
}

/*
 * Builds the body of the per-app actions sheet and supplies thin helpers around Compose state and
 * composables. The sheet reads the home and dock lists from the preferences to choose which add
 * buttons appear. It reads the reorder flag and the source list to choose whether the move and
 * remove controls show and which are enabled. Every button only calls back with a flag or step and
 * changes no state itself. The helpers each read or write one state holder, and the wrapper
 * composables pass their arguments through unchanged, in the same order.
 */

// Content of the app actions bottom sheet; the reorder and remove actions only show
// when the app sits in an editable list.
@Composable
private fun ColumnScope.AppActionsSheetContent(
    entry: AppEntry,
    preferences: LauncherPreferences,
    onMoveTo: (Boolean) -> Unit,
    reorderable: Boolean,
    onRemove: () -> Unit,
    onDismiss: () -> Unit,
    onReorder: (Int) -> Unit,
    source: List<String>,
    owningFolder: FolderEntry?,
    onInfo: () -> Unit,
) {
    Column(
        Modifier.fillMaxWidth().padding(start = 24.dp, end = 24.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(entry.label, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Text(entry.component.packageName + if (entry.work) " · Work profile" else "", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        // The flag given to onMoveTo picks the target: false for the Home screen, true for the
        // dock. Each button hides once the id is already in that list, so an app in both lists
        // shows neither.
        if (entry.id !in preferences.home) TextButton({ onMoveTo(false) }) { Text("Add to Home screen") }
        if (entry.id !in preferences.dock) TextButton({ onMoveTo(true) }) { Text("Add to Dock") }
        if (reorderable) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The step passed to onReorder is -1 or 1. Enabling depends on the entry's
                // position in source: in a three-item list, index 0 disables Move earlier and
                // index 2, the last index, disables Move later.
                TextButton({ onReorder(-1) }, enabled = source.indexOf(entry.id) > 0) { Text("Move earlier") }
                TextButton({ onReorder(1) }, enabled = source.indexOf(entry.id) < source.lastIndex) { Text("Move later") }
            }
            TextButton(onRemove) {
                // The folder label takes precedence over dock membership, so an app inside a
                // folder always reads Remove from folder.
                val from = if (owningFolder != null) "folder" else if (entry.id in preferences.dock) "dock" else "Home"
                Text("Remove from $from")
            }
        }
        // App info and Close are shown in every case, whatever the other flags are.
        TextButton(onInfo) { Text("App info") }
        TextButton(onDismiss) { Text("Close") }
    }
}
