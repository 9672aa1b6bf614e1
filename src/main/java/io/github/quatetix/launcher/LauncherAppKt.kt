/*
 * Draws one launcher app tile: the app's icon inside a badge wrapper, with an optional text label
 * underneath. A tap always calls onLaunch and a long press or menu action calls onMenu. When a
 * HomeDrag is supplied, the tile uses the homeDraggable modifier instead of plain click handling,
 * and that modifier receives both callbacks.
 */
package io.github.quatetix.launcher

import androidx.compose.foundation.Image
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The test tag is built as "<tag>:<app.id>", so with the default tag and id 7 a test finds
 * "app:7".
 */
@Composable
fun AppTile(
    app: AppEntry,
    modifier: Modifier,
    onLaunch: (AppEntry) -> Unit,
    onMenu: (AppEntry) -> Unit,
    label: Boolean = true,
    drag: HomeDrag? = null,
    tag: String = "app",
) {
    val scheme = MaterialTheme.colorScheme
    val tilePadding = 8.dp
    // Clipping comes before the gesture modifier, so touch feedback stays inside the 16dp rounded
    // corners. Padding comes after it, so the 8dp vertical margin still responds to touches.
    val tile = modifier
        .clip(RoundedCornerShape(16.dp))
        .then(
            if (drag == null) Modifier.combinedClickable(onClick = { onLaunch(app) }, onLongClick = { onMenu(app) })
            else Modifier.homeDraggable(drag, app.id, app.label, { onMenu(app) }, { onLaunch(app) }, app.icon),
        )
        .padding(vertical = tilePadding)
        .testTag("$tag:${app.id}")
    val contentArrangement = Arrangement.Top
    Column(
        modifier = tile,
        verticalArrangement = contentArrangement,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Every tile gets an icon area of launcherIconSize, whether it shows a bitmap or a
        // fallback.
        BadgeIcon(app.badge, app.label, Modifier.size(launcherIconSize)) {
            val icon = app.icon
            // Paused apps keep their bitmap but draw it at 45% opacity.
            if (icon != null) {
                // The visible label already names the app; without it the icon carries the description.
                Image(
                    bitmap = icon,
                    contentDescription = if (label) null else app.label,
                    modifier = Modifier.fillMaxSize(),
                    alpha = if (app.paused) 0.45f else 1f,
                )
            } else {
                // With no bitmap, the tile shows a tinted surface in launcherIconShape holding the
                // label's first character.
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    shape = launcherIconShape,
                    color = scheme.primaryContainer,
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        Text(app.label.take(1), color = scheme.onPrimaryContainer, fontSize = 22.sp)
                    }
                }
            }
        }
        // Work apps get a " · Work" suffix. Labels are limited to two lines with an ellipsis, and
        // the 32dp minimum height keeps short labels from shrinking the tile.
        if (label) {
            Text(
                text = app.label + if (app.work) " · Work" else "",
                modifier = Modifier
                    .padding(start = 2.dp, top = 8.dp, end = 2.dp, bottom = 0.dp)
                    .heightIn(min = 32.dp),
                style = MaterialTheme.typography.labelMedium,
                textAlign = TextAlign.Center,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                color = scheme.onSurface,
            )
        }
    }
}
