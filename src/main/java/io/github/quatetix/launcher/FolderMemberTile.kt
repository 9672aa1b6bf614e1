package io.github.quatetix.launcher

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Content of one member tile in the folder grid. */
internal class FolderMemberTile(
    private val items: List<String>,
    private val folder: FolderEntry,
    private val drag: HomeDrag,
    private val state: LauncherState,
    private val colors: ColorScheme,
    private val editing: Boolean,
    private val dismiss: () -> Unit,
    private val onMenu: (AppEntry) -> Unit,
    private val model: LauncherModel,
    private val onMissing: (String) -> Unit,
    private val onEdit: () -> Unit,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        val id = items[index]
        val target = DropTarget(folder = folder.id, member = id)
        // Highlight only while another tile is dragged over this member; a tile never highlights
        // itself.
        val highlighted = drag.key != null && drag.key != id && drag.target == target
        val tile = Modifier
            .height(104.dp)
            .dropTarget(drag, "member:${folder.id}:$id", target)
            .then(if (highlighted) Modifier.border(2.dp, colors.primary, RoundedCornerShape(16.dp)) else Modifier)
        WorkspaceTile(
            id = id,
            state = state,
            drag = drag,
            modifier = tile,
            label = true,
            onClick = {
                val entry = state.apps.find { it.id == id }
                when {
                    // A member whose app is gone reports the id instead of launching.
                    entry == null -> onMissing(id)
                    editing -> {
                        // In edit mode a tap opens the menu, dismissing the sheet first.
                        dismiss()
                        onMenu(entry)
                    }
                    // Dismiss only if the launch succeeded.
                    model.launch(entry) -> dismiss()
                }
            },
            onMenu = {
                val entry = state.apps.find { it.id == id }
                if (entry != null) {
                    // The sheet closes before the menu opens, so the menu is not shown under it.
                    dismiss()
                    onMenu(entry)
                } else {
                    onMissing(id)
                }
            },
            onHold = onEdit,
            editing = editing,
            onRemove = { model.removeShortcut(id) },
        )
    }
}
