/*
 * Builds the launcher screen as one full-size Box whose children are stacked in order, so later
 * layers draw above earlier ones. A set of caller-owned MutableState flags (drawerOpen,
 * settingsOpen, selectedApp, folderOpen) decides which overlays exist, and the callbacks passed to
 * each child flip those flags. While any overlay flag is set, the workspace is disabled and
 * removed from the accessibility tree. The error dialog and loading spinner follow launcherState,
 * not the flags.
 */
package io.github.quatetix.launcher

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.semantics.clearAndSetSemantics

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
    folderOpen: MutableState<Boolean>,
    folderTitle: MutableState<String?>,
    workspacePage: MutableIntState,
    searchQuery: MutableState<String>,
    widgetHost: WidgetHostController,
    drag: HomeDrag,
    keyboard: SoftwareKeyboardController?,
    onSearch: () -> Unit,
    onRefresh: () -> Unit,
    onDone: () -> Unit,
    workspaceIndex: Int,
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
                    if (!drawerOpen.value && !settingsOpen.value && selectedApp.value == null && !folderOpen.value) Modifier
                    else Modifier.clearAndSetSemantics { }
                ),
            contentAlignment = Alignment.TopStart,
        ) {
            // forcedFolderId comes from folderTitle, and the workspace clears it through
            // onForcedFolderClose; page changes are written back into workspacePage.
            WorkspaceScreen(
                model = model,
                state = launcherState.value,
                drag = drag,
                widgetHost = widgetHost,
                palette = workspaceIndex,
                onAllApps = {
                    showSearch.value = true
                    drawerOpen.value = true
                },
                onSettings = { settingsOpen.value = true },
                onEditWorkspace = { selectedApp.value = it },
                enabled = !drawerOpen.value && !settingsOpen.value && selectedApp.value == null && !folderOpen.value,
                forcedFolderId = folderTitle.value,
                onForcedFolderClose = { folderTitle.value = null },
                onWorkspacePageChange = { workspacePage.intValue = it },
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
            Box(Modifier.then(if (folderOpen.value) Modifier.clearAndSetSemantics { } else Modifier)) {
                AppDrawer(
                    state = launcherState.value,
                    showSearch = showSearch.value,
                    onBack = {
                        keyboard?.hide()
                        drawerOpen.value = false
                    },
                    onSettings = { settingsOpen.value = true },
                    onDismissError = model::dismissError,
                    onLaunch = model::launch,
                    onLongPress = { selectedApp.value = it },
                    dragController = drag,
                    onSearch = { query ->
                        searchQuery.value = query
                        if (query.isBlank()) {
                            // A blank query only hides the keyboard and leaves folderOpen
                            // unchanged.
                            keyboard?.hide()
                        } else if (!folderOpen.value) {
                            // Only the first non-blank query opens the picker. Typing "ma" opens
                            // it on "m", and "a" then only updates searchQuery, which the picker
                            // reads.
                            folderOpen.value = true
                            keyboard?.show()
                        }
                    },
                )
            }
        }
        // onConfirm returns saveFolder's result to the picker. On false, no flag changes, so the
        // picker stays open.
        if (folderOpen.value) FolderAppPicker(
            state = launcherState.value,
            query = searchQuery.value,
            onDismiss = { folderOpen.value = false },
            onConfirm = { apps, folderId, title ->
                val saved = model.saveFolder(apps, folderId, title)
                if (saved) {
                    // After a successful save, the workspace returns to page 0, the picker and
                    // drawer close, and the new folderId is handed to the workspace as
                    // forcedFolderId.
                    workspacePage.intValue = 0
                    folderOpen.value = false
                    drawerOpen.value = false
                    folderTitle.value = folderId
                }
                saved
            },
        )
        // The arguments are positional, so their order must match LauncherSettings' parameter
        // order.
        if (settingsOpen.value) LauncherSettings(launcherState.value, { settingsOpen.value = false }, onSearch, model::setPreferences, model::restoreBackup, model::resetForTest, onRefresh, onDone, model::checkUpdates)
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
                onDetails = { model.details(entry); selectedApp.value = null },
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
