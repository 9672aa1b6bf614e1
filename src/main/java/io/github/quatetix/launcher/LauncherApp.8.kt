/*
 * Builds the body of the per-app actions sheet and supplies thin helpers around Compose state and
 * composables. The sheet reads the home and dock lists from the preferences to choose which add
 * buttons appear. It reads the reorder flag and the source list to choose whether the move and
 * remove controls show and which are enabled. Every button only calls back with a flag or step and
 * changes no state itself. The helpers each read or write one state holder, and the wrapper
 * composables pass their arguments through unchanged, in the same order.
 */
package io.github.quatetix.launcher

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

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
    owningFolder: FolderEntry?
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
        // Close is shown in every case, whatever the other flags are.
        TextButton(onDismiss) { Text("Close") }
    }
}

/**
 * Reading value during composition subscribes the caller, so it recomposes when a new
 * LauncherState is stored.
 */
private fun launcherState(state: State<LauncherState>): LauncherState = state.value

/**
 * Each setter writes the holder's value, and Compose readers of that holder then recompose; the
 * query, filter and drawer query setters do the same thing on separate holders.
 */
private fun setQuery(state: MutableState<String>, value: String){ state.value = value }
private fun setSelectedApp(state: MutableState<AppEntry?>, value: AppEntry?){ state.value = value }
private fun setFilter(state: MutableState<String>, value: String){ state.value = value }
/**
 * Writes intValue, so the int-specialised holder stores the number without boxing.
 */
private fun setSelectedPage(state: MutableIntState, value: Int){ state.intValue = value }
/**
 * Returns the lambda stored at call time, so a caller that keeps the State rather than the lambda
 * always calls the newest callback; latestOtherToggle behaves identically.
 */
private fun latestToggle(state: State<(Boolean) -> Unit>): (Boolean) -> Unit = state.value
private fun latestOtherToggle(state: State<(Boolean) -> Unit>): (Boolean) -> Unit = state.value
private fun setDrawerQuery(state: MutableState<String>, value: String){ state.value = value }

/**
 * Each wrapper forwards its parameters, in order, to the composable of the same base name and adds
 * nothing of its own.
 */
@Composable
private fun AppActionsRecompose(entry: AppEntry, preferences: LauncherPreferences, onOpen: () -> Unit, onMoveTo: (Boolean) -> Unit, onRemove: () -> Unit, onReorder: (Int) -> Unit, onDismiss: () -> Unit) {
    AppActions(entry, preferences, onOpen, onMoveTo, onRemove, onReorder, onDismiss)
}
@Composable
private fun AppDrawerRecompose(state: LauncherState, phoneSearch: Boolean, onPhoneSearch: () -> Unit, onCloseSearch: () -> Unit, onSearch: () -> Unit, onQuery: (String) -> Unit, onOpen: (AppEntry) -> Unit, drag: HomeDrag, onAddWidget: (String) -> Unit) {
    AppDrawer(state, phoneSearch, onPhoneSearch, onCloseSearch, onSearch, onQuery, onOpen, drag, onAddWidget)
}
@Composable
private fun AppTileRecompose(entry: AppEntry, tileSize: Modifier, onOpen: (AppEntry) -> Unit, onInfo: (AppEntry) -> Unit, tablet: Boolean, drag: HomeDrag, surface: String) {
    AppTile(entry, tileSize, onOpen, onInfo, tablet, drag, surface)
}
@Composable
private fun AuroraBackdropRecompose(useTransparentStatusBar: Boolean, useTransparentNavigationBar: Boolean) {
    AuroraBackdrop(useTransparentStatusBar, useTransparentNavigationBar)
}
@Composable
private fun LauncherAppRecompose(model: LauncherModel, openRequest: Int, onDrawerVisibilityChange: () -> Unit, onEntryRemoved: (AppEntry) -> Unit, onWallpaperMount: (String) -> Unit, widgetController: WidgetHostController, onChooseWallpaper: () -> Unit, onClearWallpaper: () -> Unit) {
    LauncherApp(model, openRequest, onDrawerVisibilityChange, onEntryRemoved, onWallpaperMount, widgetController, onChooseWallpaper, onClearWallpaper)
}
@Composable
private fun LauncherSettingsRecompose(state: LauncherState, onChooseWallpaper: () -> Unit, onClearWallpaper: () -> Unit, onTransparentStatusBar: (Boolean) -> Unit, onTransparentNavigationBar: (Boolean) -> Unit, onOpenAccessibility: (Boolean) -> Unit, onRescan: () -> Unit, onWidgets: () -> Unit, onToggleAlternative: (Boolean) -> Unit) {
    LauncherSettings(state, onChooseWallpaper, onClearWallpaper, onTransparentStatusBar, onTransparentNavigationBar, onOpenAccessibility, onRescan, onWidgets, onToggleAlternative)
}
