/*
 * Root composable of the launcher: it collects the model's state, resolves the theme and keeps the
 * UI flags (drawer, wallpaper chooser, search, settings, selected app, folder picker, page). These
 * flags and their setters go down to LauncherContent, which only reads and changes them through
 * those lambdas. Home requests and home drags reset some of them. Wallpaper visibility and bar
 * style are derived from the flags and reported to the host through callbacks.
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
    val state by model.state.collectAsState()
    // Only the exact strings "dark" and "light" force a theme; any other value follows the system
    // setting.
    val darkTheme = when (state.preferences.theme) {
        "dark" -> true
        "light" -> false
        else -> isSystemInDarkTheme()
    }
    // Saveable flags survive recreation. The chooser, selected app and folder request use plain
    // remember and start empty again.
    var drawerOpen by rememberSaveable { mutableStateOf(false) }
    var wallpaperChooserOpen by remember { mutableStateOf(false) }
    var searchQuery by rememberSaveable { mutableStateOf("") }
    var settingsOpen by rememberSaveable { mutableStateOf(false) }
    var selectedApp by remember { mutableStateOf<AppEntry?>(null) }
    var chooseFolderApps by rememberSaveable { mutableStateOf(false) }
    var folderRequest by remember { mutableStateOf<String?>(null) }
    var pageIndex by rememberSaveable { mutableIntStateOf(0) }
    val keyboard = LocalSoftwareKeyboardController.current
    // onStart is reassigned on every recomposition, so it always captures the current keyboard
    // controller.
    val drag = rememberHomeDrag()

    // A drag on the home screen closes the drawer and the app detail and
    // hides the keyboard.
    drag.onStart = {
        drawerOpen = false
        selectedApp = null
        keyboard?.hide()
    }

    // A new home request resets the launcher: close the drawer, settings,
    // app detail, folder picker and keyboard.
    LaunchedEffect(homeRequest) {
        // The effect also runs on first composition. A repeated equal homeRequest does not rerun
        // it. The search query, page index and wallpaper chooser are left as they are.
        drawerOpen = false
        settingsOpen = false
        selectedApp = null
        chooseFolderApps = false
        folderRequest = null
        keyboard?.hide()
    }

    // The photo wallpaper shows behind the desktop unless the drawer covers
    // it; the bars use the dark style over it, except while settings are open.
    val showWallpaper = state.preferences.wallpaper && !drawerOpen
    // Example: light theme, wallpaper on, drawer closed, settings closed gives true; opening
    // settings makes it false.
    val darkBars = darkTheme || (showWallpaper && !settingsOpen)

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
        enabled = drawerOpen && selectedApp == null && !settingsOpen && !chooseFolderApps,
    ) {
        drawerOpen = false
        keyboard?.hide()
    }

    // The theme gets darkBars rather than darkTheme, so content over the wallpaper uses dark
    // styling even in light mode; LauncherContent still receives the plain darkTheme.
    AuroraTheme(darkTheme = darkBars) {
        LauncherContent(
            model = model,
            state = state,
            darkTheme = darkTheme,
            homeRequest = homeRequest,
            drawerOpen = drawerOpen,
            onDrawerOpenChange = { drawerOpen = it },
            wallpaperChooserOpen = wallpaperChooserOpen,
            onWallpaperChooserOpenChange = { wallpaperChooserOpen = it },
            searchQuery = searchQuery,
            onSearchQueryChange = { searchQuery = it },
            settingsOpen = settingsOpen,
            onSettingsOpenChange = { settingsOpen = it },
            selectedApp = selectedApp,
            onSelectedAppChange = { selectedApp = it },
            chooseFolderApps = chooseFolderApps,
            onChooseFolderAppsChange = { chooseFolderApps = it },
            folderRequest = folderRequest,
            onFolderRequestChange = { folderRequest = it },
            pageIndex = pageIndex,
            onPageIndexChange = { pageIndex = it },
            drag = drag,
            keyboard = keyboard,
            widgets = widgets,
            onDefault = onDefault,
            onChooseWallpaperPhoto = onChooseWallpaperPhoto,
            onWallpaperSettings = onWallpaperSettings,
        )
    }
}
