/*
 * Shows one launcher folder as a centered panel over a dimmed backdrop, with its apps in a
 * four-column grid and a rename dialog and app picker layered above it. The sheet writes the
 * panel's and grid's root bounds into the shared HomeDrag so a drag in progress can tell when it
 * is over the folder. It also scrolls the grid while a dragged member hovers near the grid's top
 * or bottom edge. Folder changes go through LauncherModel. After pinning or ungrouping, the sheet
 * reads model.state and closes itself only when no error is set.
 */
package io.github.quatetix.launcher

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import io.github.quatetix.shared.settings.AuroraTextAction
import kotlinx.coroutines.delay
import kotlin.math.min

@OptIn(ExperimentalFoundationApi::class, ExperimentalMaterial3Api::class)
@Composable
internal fun FolderSheet(
    folder: FolderEntry,
    model: LauncherModel,
    state: LauncherState,
    drag: HomeDrag,
    editing: Boolean,
    onEdit: () -> Unit,
    onDone: () -> Unit,
    dismiss: () -> Unit,
    onMenu: (AppEntry) -> Unit,
    onMissing: (String) -> Unit,
) {
    val colorScheme = MaterialTheme.colorScheme
    val keyboard = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    // Saved per folder id, so opening another folder does not carry over a half-typed name. The
    // Rename item also reloads it from folder.name each time the dialog opens.
    var name by rememberSaveable(folder.id) { mutableStateOf(folder.name) }
    var showRename by rememberSaveable(folder.id) { mutableStateOf(false) }
    // Plain remember: unlike the rename and picker flags, an open options menu does not survive
    // recreation.
    var showMenu by remember { mutableStateOf(false) }
    var showAddApps by rememberSaveable(folder.id) { mutableStateOf(false) }
    val gridState = rememberLazyGridState()
    // Null until the grid is first placed; the auto-scroll loop treats null as "no scroll".
    var gridBounds by remember { mutableStateOf<Rect?>(null) }
    // Keyed on drag and folder id: the effect restarts when either changes, and its disposal
    // result comes from ClearFolderAreas(drag).
    DisposableEffect(drag, folder.id) { ClearFolderAreas(drag) }
    // Auto-scroll the grid while a dragged app hovers near its top or bottom edge.
    val currentFolder by rememberUpdatedState(folder)
    // Restarted whenever the dragged key changes. currentFolder is read through
    // rememberUpdatedState, so each tick checks the latest app list, not the one captured at
    // launch.
    LaunchedEffect(drag.key) {
        // The loop runs only while the dragged key belongs to this folder as it is now; once it is
        // dropped elsewhere or removed, the effect ends without being cancelled by a key change.
        while (currentFolder.apps.contains(drag.key)) {
            // Point and bounds are read once per tick, so both range checks below use the same
            // values.
            val point = drag.point
            val area = gridBounds
            val direction = when {
                point != null && area != null &&
                    point.x in area.left..area.right -> {
                    // The edge zone is 14% of the grid height, capped at 90 root pixels. For
                    // example, a 286 px tall grid gets a 40 px zone, and an 880 px grid gets
                    // 123.2, which is capped to 90.
                    val zone = min((area.bottom - area.top) * .14f, 90f)
                    when {
                        // The top zone is checked first: it scrolls 24 px up per tick, and the
                        // bottom zone scrolls 24 px down. With the 40 ms pause this is roughly 600
                        // px per second.
                        point.y in area.top..(area.top + zone) -> -24f
                        point.y in (area.bottom - zone)..area.bottom -> 24f
                        else -> 0f
                    }
                }
                else -> 0f
            }
            // scroll suspends until FolderGridScrollBy finishes, so ticks never overlap.
            if (direction != 0f) gridState.scroll(block = FolderGridScrollBy(direction))
            // Throttles the loop, and bounds how long it keeps running after the key leaves the
            // folder.
            delay(40)
        }
    }
    // Its maxHeight is measured after the keyboard and system-bar insets, so the panel's height
    // cap keeps it inside the visible area.
    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .imePadding()
            .safeDrawingPadding(),
    ) {
        // Composed before the panel, so it sits underneath it; a tap anywhere outside the panel
        // dismisses the sheet.
        Box(
            Modifier
                .matchParentSize()
                .background(Color.Black.copy(.4f))
                .clickable(onClick = dismiss)
                .testTag("folder-backdrop"),
        )
        // While the app picker is open, the panel is hidden from accessibility.
        val panelModifier = Modifier
            .align(Alignment.Center)
            .fillMaxWidth()
            .padding(horizontal = 20.dp)
            .heightIn(max = maxHeight)
            .then(
                if (showAddApps) {
                    // Replaces the panel's whole semantics subtree with an empty one, so screen
                    // readers only reach the picker.
                    Modifier.clearAndSetSemantics {}
                } else {
                    Modifier
                },
            )
        // Root coordinates are reported again on every placement, so HomeDrag's folderArea follows
        // layout changes such as the keyboard opening.
        Surface(
            modifier = panelModifier
                .onGloballyPositioned { drag.folderArea = it.boundsInRoot() }
                .testTag("folder-panel"),
            shape = RoundedCornerShape(28.dp),
            tonalElevation = 6.dp,
        ) {
            // The empty, indication-free click handler consumes taps inside the panel, so they do
            // not fall through to the backdrop's dismiss.
            Column(
                Modifier
                    .padding(20.dp)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = {},
                    ),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Row(
                    Modifier.fillMaxWidth().height(48.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Shows folder.name, not the editable name state, so the title changes only
                    // after the model saves a rename. A long press enters edit mode.
                    Text(
                        folder.name,
                        Modifier
                            .weight(1f)
                            .combinedClickable(onClick = {}, onLongClick = onEdit)
                            .testTag("folder-title"),
                        style = MaterialTheme.typography.headlineSmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The fixed 48dp slot keeps the close button in the same place whether or not
                    // the options button is shown.
                    Box(Modifier.size(48.dp)) {
                        if (editing) {
                            IconButton(
                                { showMenu = true },
                                Modifier.testTag("folder-options"),
                            ) { Icon(Icons.Default.MoreVert, "Folder options") }
                            DropdownMenu(
                                expanded = showMenu,
                                onDismissRequest = { showMenu = false },
                            ) {
                                DropdownMenuItem(
                                    text = { Text("Rename") },
                                    onClick = {
                                        showMenu = false
                                        name = folder.name
                                        showRename = true
                                    },
                                )
                                // pinKey with false moves the folder to the front. The sheet reads
                                // the model's error right after the call and stays open if one is
                                // set.
                                DropdownMenuItem(
                                    text = { Text("Move to first") },
                                    onClick = {
                                        showMenu = false
                                        model.pinKey(folder.id, false)
                                        if (model.state.value.error == null) dismiss()
                                    },
                                )
                                // Same as above, with true moving the folder to the end.
                                DropdownMenuItem(
                                    text = { Text("Move to last") },
                                    onClick = {
                                        showMenu = false
                                        model.pinKey(folder.id, true)
                                        if (model.state.value.error == null) dismiss()
                                    },
                                )
                                // The label depends on whether the folder is empty, but both cases
                                // make the same ungroupFolder call.
                                DropdownMenuItem(
                                    text = {
                                        Text(if (folder.apps.isEmpty()) "Delete folder" else "Ungroup")
                                    },
                                    onClick = {
                                        showMenu = false
                                        model.ungroupFolder(folder.id)
                                        if (model.state.value.error == null) dismiss()
                                    },
                                )
                            }
                        }
                    }
                    IconButton(dismiss, Modifier.testTag("close-folder")) {
                        Icon(Icons.Default.Close, "Close folder")
                    }
                }
                // With no apps, the grid is not composed, so gridBounds and folderGridArea are not
                // refreshed here.
                if (folder.apps.isEmpty()) {
                    Text(
                        "Add apps to this folder.",
                        color = colorScheme.onSurfaceVariant,
                    )
                } else {
                    // The height is ceil(n/4) rows of 104dp. For example, 5 apps give (5+3)/4 = 2
                    // rows, which is 208dp. 13 apps give 4 rows, which is 416dp, capped to 320dp,
                    // and the grid then scrolls.
                    LazyVerticalGrid(
                        GridCells.Fixed(4),
                        Modifier
                            .fillMaxWidth()
                            // 104.dp per row of four, capped at 320.dp.
                            .height(
                                (((folder.apps.size + 3) / 4) * 104)
                                    .dp
                                    .coerceAtMost(320.dp),
                            )
                            .onGloballyPositioned {
                                // Kept locally for the auto-scroll loop and shared with HomeDrag
                                // for drop targeting.
                                gridBounds = it.boundsInRoot()
                                drag.folderGridArea = gridBounds
                            }
                            .testTag("folder-grid"),
                        state = gridState,
                    ) {
                        // Each item is keyed by its app entry, and LazyVerticalGrid requires keys
                        // to be unique. A folder.apps list with duplicates would therefore fail
                        // here.
                        items(
                            folder.apps.size,
                            key = { folder.apps[it] },
                            // Called directly: a class with a composable function supertype gets no
                            // bridge from the Compose compiler, so it cannot be passed as the value.
                            itemContent = { index -> FolderMemberTile(
                                folder.apps,
                                folder,
                                drag,
                                state,
                                colorScheme,
                                editing,
                                dismiss,
                                onMenu,
                                model,
                                onMissing,
                                onEdit,
                            )(this, index) },
                        )
                    }
                }
                // The footer keeps a fixed 48dp height whether it holds the button, the spacer or
                // only Done.
                Row(
                    Modifier.fillMaxWidth().height(48.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Add apps appears in edit mode, or whenever the folder is empty so it can be
                    // filled. Otherwise the spacer keeps Done at the row's end.
                    if (editing || folder.apps.isEmpty()) {
                        Button(
                            {
                                // Focus is dropped and the keyboard hidden before the picker
                                // opens, so no text field in the sheet keeps the keyboard up
                                // behind it.
                                focusManager.clearFocus()
                                keyboard?.hide()
                                showAddApps = true
                            },
                            Modifier
                                .weight(1f)
                                .testTag("folder-add-apps"),
                        ) { Text("Add apps") }
                    } else {
                        Spacer(Modifier.weight(1f))
                    }
                    if (editing) {
                        // Ends edit mode through the caller's onDone; the sheet itself stays open.
                        AuroraTextAction(
                            onDone,
                            modifier = Modifier.testTag("folder-done"),
                            content = {
                                Text(
                                    "Done",
                                    style = MaterialTheme.typography.labelLarge,
                                )
                            },
                        )
                    }
                }
            }
        }
    }
    // Composed outside the BoxWithConstraints, so the dialog is not affected by the panel's
    // insets. decorFitsSystemWindows false together with imePadding lets it move above the
    // keyboard.
    if (showRename) AlertDialog(
        onDismissRequest = { showRename = false },
        modifier = Modifier.imePadding(),
        confirmButton = {
            TextButton(
                {
                    // renameFolder reports success as a Boolean. On false the dialog stays open
                    // with the typed name, so the user can correct it.
                    if (model.renameFolder(folder.id, name)) {
                        focusManager.clearFocus()
                        keyboard?.hide()
                        showRename = false
                    }
                },
                enabled = name.isNotBlank(),
            ) { Text("Save") }
        },
        dismissButton = {
            TextButton(
                { showRename = false },
            ) { Text("Cancel") }
        },
        title = { Text("Rename folder") },
        text = {
            OutlinedTextField(
                name,
                { name = it.take(60) },
                Modifier.fillMaxWidth().testTag("folder-name"),
                singleLine = true,
                label = { Text("Folder name") },
            )
        },
        properties = DialogProperties(decorFitsSystemWindows = false),
    )
    // The picker receives folder.id and a callback that returns whether the add worked. A non-null
    // result from addAppsToFolder counts as success, and the lambda's name parameter shadows the
    // rename state.
    if (showAddApps) {
        FolderAppPicker(
            state,
            folder.id,
            onDismiss = { showAddApps = false },
        ) { apps, folderId, name ->
            val added = model.addAppsToFolder(
                apps,
                folderId,
                name,
            ) != null
            // The picker closes only on success, and the same Boolean is handed back so the picker
            // can react to a failure.
            if (added) showAddApps = false
            added
        }
    }
}
