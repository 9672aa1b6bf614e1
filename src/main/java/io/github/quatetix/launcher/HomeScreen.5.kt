/*
 * Draws one home-screen tile for an id that may name a folder or an app, resolving it against the
 * launcher state and falling back to a placeholder name when neither matches. The icon size is
 * derived from the tile's constraints, and the tile is wrapped in drag handling and, when a folder
 * target is given, a drop target. Inside it stacks a badged icon (folder preview, app bitmap or
 * initial letter), an optional one-line label and, while editing, a remove control.
 */
package io.github.quatetix.launcher

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlin.comparisons.minOf
import kotlin.ranges.coerceAtLeast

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
        val sizeForBox = minOf(
            launcherIconSize,
            maxWidth,
            if (label) (maxHeight - labelLineHeight - 4.dp).coerceAtLeast(1.dp) else maxHeight
        )
        val base = homeDraggable(
            modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(16.dp)),
            drag = drag, id = id, label = name,
            onMenu = { onMenu(id) }, onClick = { onClick(id) },
            icon = app?.icon, onHold = onHold
        ).testTag("home-item:$id")
        // Without folderTarget this is the empty Modifier, so then() leaves the draggable chain
        // unchanged.
        val target = if (folderTarget != null) dropTarget(Modifier, drag, "item:$id", folderTarget, true) else Modifier
        Column(base.then(target), Arrangement.Center, Alignment.CenterHorizontally) {
            BadgeIcon(
                value = when {
                    // Editing mode hides every badge count, including folder totals.
                    editing -> 0
                    folder != null -> folderBadge(folder, state.apps)
                    app != null -> app.badge
                    else -> 0
                },
                label = name,
                modifier = Modifier.size(sizeForBox),
                content = {
                    when {
                        // Folder preview wins, then the app bitmap; apps without an icon and
                        // unresolved ids get a circle with the name's first letter uppercased.
                        folder != null -> FolderPreviewBox(folder, scheme, state.apps, sizeForBox, drag)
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
