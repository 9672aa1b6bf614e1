/*
 * Two private bottom-sheet composables for the launcher: a settings sheet with a badge toggle and
 * a 4/5 column choice, and a per-app action sheet. Both read their values only from parameters and
 * report every change back through callbacks, so the caller holds the state and decides when each
 * sheet is shown. The action sheet first works out where the app sits before handing off to
 * AppActionsContent.
 */
package io.github.quatetix.launcher

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import io.github.quatetix.shared.settings.SettingsGroup
import io.github.quatetix.shared.settings.SettingsToggle

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun LauncherSettings(
    state: LauncherState,
    open: Boolean,
    onDismiss: () -> Unit,
    onBadgesChange: (Boolean) -> Unit,
    onColumnsChange: (Int) -> Unit,
) {
    // Returning before ModalBottomSheet means nothing is composed while closed, so the caller's
    // open flag alone controls visibility.
    if (!open) return
    val scheme = MaterialTheme.colorScheme
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        modifier = Modifier.testTag("launcher-settings"),
        containerColor = scheme.surface,
        tonalElevation = 0.dp,
        scrimColor = scheme.scrim.copy(alpha = 0.44f),
    ) {
        SettingsGroup("Launcher") {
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

    }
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
        AppActionsContent(app, preferences, onPin, inLauncher, onRemove, onInfo, onMove, apps, folder)
    }
}
