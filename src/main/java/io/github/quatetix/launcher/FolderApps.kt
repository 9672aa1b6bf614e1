/*
 * Shows a full-screen picker for choosing apps to add to a Home folder, plus a dialog that chooses
 * which folder receives them. FolderAppPicker filters the launcher's apps by a saved query and
 * hides apps already in the target folder. Ticked app ids live in one saveable holder that every
 * list row shares. With a folderId, the add button calls onAdd straight away; without one, it
 * opens FolderDestination, whose choice goes back through the same onAdd. Back closes that dialog
 * first, then dismisses the picker.
 */
package io.github.quatetix.launcher

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import io.github.quatetix.shared.settings.AuroraTextAction

/**
 * onAdd gets the selected ids, the target folder id (null for a new folder) and a name, and its
 * Boolean result decides whether the destination dialog closes. initialQuery only seeds the query
 * the first time, because rememberSaveable keeps the saved value after that.
 */
@Composable
internal fun FolderAppPicker(
    state: LauncherState,
    folderId: String? = null,
    initialQuery: String = "",
    onDismiss: () -> Unit,
    onAdd: (List<String>, String?, String) -> Boolean,
) {
    val colorScheme = MaterialTheme.colorScheme
    val keyboardController = LocalSoftwareKeyboardController.current
    var query by rememberSaveable { mutableStateOf(initialQuery) }
    // The selection keeps the order apps were ticked. It is saved across configuration changes
    // together with the query, and each row reads and changes it through the holder.
    val selection = rememberSaveable { mutableStateOf(emptySet<String>()) }
    var selected by selection
    // Kept saveable so an open destination dialog survives a configuration change along with the
    // selection.
    var showDestination by rememberSaveable { mutableStateOf(false) }
    // Null when folderId is null or matches no folder; then nothing is filtered out and the header
    // reads "Select apps".
    val existing = state.preferences.folders.firstOrNull { it.id == folderId }
    // A folder holds at most 64 apps.
    val remaining = 64 - (existing?.apps?.size ?: 0)
    // Recomputed only when the app list, the query or the folder's apps change. For example, if
    // the folder holds a and b and the search matches a, b and c, only c is listed.
    val results = remember(state.apps, query, existing?.apps) {
        searchApps(state.apps, query).filter { it.id !in existing?.apps.orEmpty() }
    }
    // Checked in this order so that Back closes an open destination dialog without leaving the
    // picker.
    BackHandler { if (showDestination) showDestination = false else onDismiss() }

    Surface(
        modifier = Modifier
            .fillMaxSize()
            .testTag("folder-app-picker"),
        color = colorScheme.background,
    ) {
        Column(
            modifier = Modifier
                .safeDrawingPadding()
                .imePadding()
                .padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(
                modifier = Modifier.heightIn(min = 64.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(
                    onClick = onDismiss,
                    modifier = Modifier.testTag("cancel-folder-apps"),
                ) { Icon(Icons.Default.Close, "Cancel&close") }
                // Weight lets the titles take the width left between the close button and the
                // optional Clear action.
                Column(Modifier.weight(1f)) {
                    Text(
                        if (existing == null) "Select apps" else "Add apps",
                        style = MaterialTheme.typography.headlineSmall,
                    )
                    Text(
                        existing?.name ?: "Choose apps for a Home folder",
                        style = MaterialTheme.typography.bodySmall,
                        color = colorScheme.onSurfaceVariant,
                    )
                }
                // Replaces the whole set, so every row sees the cleared selection through the
                // shared holder.
                if (selected.isNotEmpty()) AuroraTextAction({ selected = emptySet() }) { Text("Clear") }
            }
            // The clear icon appears only while the query has text; clearing it restores the full
            // unfiltered list.
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("folder-app-search"),
                placeholder = { Text("Search apps") },
                leadingIcon = { Icon(Icons.Default.Search, null) },
                trailingIcon = {
                    if (query.isNotEmpty()) {
                        IconButton(onClick = { query = "" }) {
                            Icon(Icons.Default.Close, "Clear search")
                        }
                    }
                },
                singleLine = true,
                shape = RoundedCornerShape(24.dp),
            )
            // Reads, for example, "3 selected · 5 already in folder"; the second part appears only
            // when an existing folder is the target.
            Text(
                "${selected.size} selected" +
                    (existing?.let { " · ${it.apps.size} already in folder" } ?: ""),
                modifier = Modifier.testTag("folder-selection-count"),
                style = MaterialTheme.typography.bodyMedium,
                color = colorScheme.onSurfaceVariant,
            )
            // Weight makes the list fill the space between the count and the add button, so only
            // the list scrolls.
            LazyColumn(
                modifier = Modifier
                    .weight(1f)
                    .testTag("folder-app-options"),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                contentPadding = PaddingValues(bottom = 12.dp),
            ) {
                // Shown only when nothing is listed. A remaining of 0 means the folder already
                // holds 64 apps, and that picks the full-folder message over the no-match one.
                if (results.isEmpty()) item {
                    Text(
                        if (remaining == 0) "This folder is full." else "No matching apps",
                        Modifier.padding(20.dp),
                    )
                }
                // The row is called directly: the Compose compiler gives a class with a composable
                // function supertype no bridge, so it cannot be handed over as the function value.
                items(results.size, key = { results[it].id }) { index ->
                    FolderAppPickerRow(results, colorScheme, remaining, selection)(this, index)
                }
            }
            // The keyboard is hidden before anything else so it does not cover the dialog. If the
            // folder id finds no folder, the name passed is an empty string. The button stays
            // disabled while nothing is selected or the launcher state is loading.
            Button(
                onClick = {
                    keyboardController?.hide()
                    if (folderId != null) onAdd(selected.toList(), folderId, existing?.name.orEmpty())
                    else showDestination = true
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 12.dp)
                    .testTag("add-selected-apps"),
                enabled = selected.isNotEmpty() && !state.loading,
            ) {
                // Counts appear only when adding to an existing folder; "Add 1 app" uses the
                // singular.
                Text(
                    if (existing == null) "Add to folder" else "Add ${selected.size} ${
                        if (selected.size == 1) "app" else "apps"
                    }"
                )
            }
        }
    }
    // The dialog closes only when onAdd returns true; on false it stays open with the chosen
    // destination and name intact.
    if (showDestination) FolderDestination(
        state.preferences,
        selected.toList(),
        { showDestination = false },
        { id, name -> if (onAdd(selected.toList(), id, name)) showDestination = false },
    )
}

/**
 * A dialog that lets the user pick a new Home folder (a null destination) or an existing folder
 * with room for the apps, then hands that id and the typed name to confirm. The Move button is
 * enabled for a new folder only when the name is not blank and fewer than 64 folders exist. For an
 * existing folder it rechecks that the folder is still present and that its distinct apps plus the
 * selection stay at 64 or fewer.
 */
@Composable
private fun FolderDestination(
    preferences: LauncherPreferences,
    apps: List<String>,
    dismiss: () -> Unit,
    confirm: (String?, String) -> Unit,
) {
    // Null stands for the new-folder option, so it is the default choice.
    var destination by rememberSaveable { mutableStateOf<String?>(null) }
    var name by rememberSaveable { mutableStateOf("Folder") }
    // decorFitsSystemWindows is false, so the dialog handles window insets itself, and imePadding
    // lifts it above the keyboard.
    AlertDialog(
        onDismissRequest = dismiss,
        modifier = Modifier.imePadding(),
        title = { Text("Add to folder") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(
                    "Move ${apps.size} selected ${
                        if (apps.size == 1) "app" else "apps"
                    }. Existing shortcuts move into the folder.",
                    style = MaterialTheme.typography.bodySmall,
                )
                // Weight without fill, together with the 240dp cap, keeps a long folder list
                // scrolling inside the dialog instead of pushing out the name field and buttons.
                Column(
                    modifier = Modifier
                        .weight(1f, fill = false)
                        .heightIn(max = 240.dp)
                        .verticalScroll(rememberScrollState()),
                ) {
                    Row(
                        Modifier.fillMaxWidth().selectable(
                            selected = destination == null,
                            role = Role.RadioButton,
                            onClick = { destination = null },
                        ).padding(vertical = 4.dp).testTag("folder-destination:new"),
                        verticalAlignment = Alignment.CenterVertically,
                    ) { RadioButton(destination == null, null); Text("New Home folder", Modifier.padding(start = 8.dp)) }
                    // Duplicates are removed before counting, so apps already in the folder take
                    // no extra room. For example, 60 apps plus 6 selected, 2 of which are already
                    // there, gives 64 and still fits. A folder that does not fit stays listed but
                    // cannot be selected.
                    preferences.folders.forEach { group ->
                        val fits = (group.apps + apps).distinct().size <= 64
                        Row(
                            Modifier.fillMaxWidth().selectable(
                                selected = destination == group.id,
                                enabled = fits,
                                role = Role.RadioButton,
                                onClick = { destination = group.id },
                            ).padding(vertical = 4.dp)
                                .testTag("folder-destination:${group.id}"),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            RadioButton(
                                destination == group.id,
                                null,
                                enabled = fits,
                            )
                            Column(Modifier.padding(start = 8.dp)) {
                                Text(
                                    group.name,
                                    color = if (fits) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                                // A fitting folder shows its app count and whether its id is in
                                // the dock; otherwise the row only says there is no space.
                                Text(
                                    if (fits) "${group.apps.size} apps · ${
                                        if (preferences.dock.contains(group.id)) "Dock" else "Home"
                                    }" else "Not enough space",
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                        }
                    }
                }
                // The name field exists only for a new folder. take(60) cuts longer input,
                // including pasted text, to 60 characters.
                if (destination == null) OutlinedTextField(
                    value = name,
                    onValueChange = { name = it.take(60) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("new-folder-name"),
                    label = { Text("Folder name") }, singleLine = true,
                )
            }
        },
        confirmButton = {
            val canConfirm = if (destination == null) name.isNotBlank() && preferences.folders.size < 64
            else preferences.folders.any { it.id == destination && (it.apps + apps).distinct().size <= 64 }
            TextButton(
                { confirm(destination, name) },
                modifier = Modifier.testTag("confirm-folder-apps"),
                enabled = canConfirm,
            ) { Text("Move") }
        },
        dismissButton = { TextButton(dismiss) { Text("Back") } },
        properties = DialogProperties(decorFitsSystemWindows = false),
    )
}
