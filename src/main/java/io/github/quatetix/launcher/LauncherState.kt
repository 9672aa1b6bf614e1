package io.github.quatetix.launcher

/**
 * The saved Home workspace: the Home and dock keys, folders, widgets and built-ins with their
 * positions, and the look settings kept with them.
 */
data class LauncherPreferences(
    val initialized: Boolean = false,
    val home: List<String> = emptyList(),
    val dock: List<String> = emptyList(),
    val theme: String = "system",
    val columns: Int = 4,
    val wallpaper: Boolean = false,
    val folders: List<FolderEntry> = emptyList(),
    val widgets: List<WidgetEntry> = emptyList(),
    val positions: List<Placement> = emptyList(),
    val pending: PendingWidget? = null,
    val removing: List<Int> = emptyList(),
    val builtins: List<BuiltinEntry> = emptyList(),
    val layouts: Map<Int, List<Placement>> = emptyMap(),
)

/**
 * What the screen shows: the installed apps, the workspace, recent launches and the load state.
 */
data class LauncherState(
    val preferences: LauncherPreferences = LauncherPreferences(),
    val apps: List<AppEntry> = emptyList(),
    val recent: List<String> = emptyList(),
    val badgesEnabled: Boolean = true,
    val loading: Boolean = true,
    val error: String? = null,
    val defaultHome: Boolean = false,
)
