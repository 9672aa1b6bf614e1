/*
 * Draws the icon for one home-screen slot as a folder tile, an app's own bitmap or a "?"
 * placeholder. BadgeIconContent checks the cases in order, so a non-null folder entry wins over
 * any app. Next comes an app with a loaded icon, and anything else gets the placeholder. The
 * folder case hands off to FolderPreviewContent, which resolves the folder's first four member ids
 * against state.apps to build a 2x2 thumbnail. Drag state only changes the folder's border.
 */
package io.github.quatetix.launcher

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
private fun BoxScope.BadgeIconContent(
    entry: FolderEntry?,
    scheme: ColorScheme,
    iconSize: Dp,
    drag: HomeDrag,
    key: String?,
    app: AppEntry?,
    showBadges: Boolean,
    contentDescription: String?,
    state: LauncherState,
) {
    when {
        entry != null -> {
            // folder: 2x2 grid of small child icons. The border marks it as the drop target
            // while a dragged app is ready to join it.
            val dropBorder = if (drag.folderReady && drag.target?.folder == key) {
                Modifier.border(2.dp, scheme.primary, launcherIconShape)
            } else {
                Modifier
            }
            Surface(
                modifier = Modifier.size(iconSize).then(dropBorder),
                shape = launcherIconShape,
                color = scheme.primaryContainer,
            ) {
                FolderPreviewContent(state, scheme, entry)
            }
        }
        // An app whose icon is null falls through to the placeholder rather than drawing an empty
        // image.
        app?.icon != null -> {
            Image(
                bitmap = app.icon,
                contentDescription = if (!showBadges) contentDescription else null,
                modifier = Modifier.size(iconSize),
                alpha = if (app.paused) 0.45f else 1f,
            )
        }
        else -> {
            Surface(
                modifier = Modifier.size(iconSize),
                shape = launcherIconShape,
                color = scheme.surfaceVariant,
            ) {
                Box(contentAlignment = Alignment.Center) { Text("?", color = scheme.onSurfaceVariant) }
            }
        }
    }
}

@Composable
private fun FolderPreviewContent(state: LauncherState, scheme: ColorScheme, entry: FolderEntry) {
    Column(
        modifier = Modifier.padding(7.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Cells fill row by row, with index row*2+column giving 0,1 on top and 2,3 below, so only
        // the first four entries of entry.apps appear.
        repeat(2) { row ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(3.dp),
                verticalAlignment = Alignment.Top) {
                repeat(2) { column ->
                    val icon = entry.apps.getOrNull(row * 2 + column)
                        ?.let { state.apps.firstOrNull { a -> a.id == it }?.icon }
                    if (icon != null) {
                        Image(icon, contentDescription = null,
                            modifier = Modifier.weight(1f).aspectRatio(1f))
                    } else {
                        Box(Modifier.weight(1f).aspectRatio(1f).clip(launcherIconShape)
                            .background(scheme.primary.copy(alpha = 0.25f)))
                    }
                }
            }
        }
    }
}
