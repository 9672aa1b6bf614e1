package io.github.quatetix.launcher

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Renders one row of the folder app picker; index must be within items, and selection holds
 * the ids of picked apps, shared by every row.
 */
class FolderAppPickerRow(
    private val items: List<AppEntry>,
    private val colors: ColorScheme,
    private val capacity: Int,
    private val selection: MutableState<Set<String>>,
) : @Composable (LazyItemScope, Int) -> Unit {
    /**
     * Both the check circle and the icon set contentDescription to null because the toggleable
     * Checkbox role already reports the selection state to accessibility services.
     */
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // Throws if index is outside items, so the list's item count has to match items.size.
        val app = items[index]
        // Selection is read from the shared state on every recomposition, so a change made by any
        // row redraws this one with the new value.
        val selected = app.id in selection.value
        Row(
            modifier = Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(18.dp))
                .background(if (selected) colors.primaryContainer else colors.surface)
                .toggleable(
                    value = selected,
                    // Unselected apps can only be picked while the folder still has room.
                    enabled = selected || selection.value.size < capacity,
                    role = Role.Checkbox,
                    onValueChange = remember(selection, selected, app) {
                        // The remember keys include selected and app, so the callback is rebuilt
                        // whenever this row's selection or app changes; a stale callback would
                        // toggle using an outdated selected value.
                        { selection.value = if (selected) selection.value - app.id else selection.value + app.id }
                    },
                ).padding(12.dp)
                .testTag("pick-app:${app.id}"),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            content = {
                if (app.icon != null) {
                    // Paused apps are drawn at 45% opacity so they read as unavailable while
                    // staying selectable.
                    Image(
                        bitmap = app.icon,
                        contentDescription = null,
                        modifier = Modifier.size(LauncherListIconSize),
                        alpha = if (app.paused) 0.45f else 1f,
                    )
                } else {
                    // Apps without a bitmap get a placeholder of the same size and shape so row
                    // heights and text alignment stay consistent.
                    Surface(
                        modifier = Modifier.size(LauncherListIconSize),
                        shape = LauncherIconShape,
                        color = colors.surfaceVariant,
                        content = { Box(contentAlignment = Alignment.Center) { Text(app.label.take(1)) } },
                    )
                }
                Text(
                    buildString {
                        append(app.label)
                        // Work-profile apps get a suffix so they can be told apart from a personal
                        // app with the same label.
                        if (app.work) append(" · Work")
                    },
                    modifier = Modifier.weight(1f),
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Box(
                    Modifier.size(28.dp)
                        .clip(CircleShape)
                        .background(if (selected) colors.primary else colors.surface)
                        .border(1.dp, if (selected) colors.primary else colors.outline, CircleShape),
                    contentAlignment = Alignment.Center,
                    content = {
                        if (selected) Icon(Icons.Default.Check, contentDescription = null, tint = colors.onPrimary, modifier = Modifier.size(18.dp))
                    },
                )
            },
        )
    }
}
