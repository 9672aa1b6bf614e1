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
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState

/**
 * The test tag is built as "<tag>:<app.id>", so with the default tag and id 7 a test finds
 * "app:7".
 */
@Composable
internal fun AppTile(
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
    Column(
        modifier = tile,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Every tile gets an icon area of LauncherIconSize, whether it shows a bitmap or a
        // fallback.
        BadgeIcon(app.badge, app.label, Modifier.size(LauncherIconSize)) {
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
                // With no bitmap, the tile shows a tinted surface in LauncherIconShape holding the
                // label's first character.
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    shape = LauncherIconShape,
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

/*
 * Renders two parts of the launcher screen: a grid of recent apps that collapses to one row of
 * four, and the app drawer's list header. The header shows a count line, a clear-search button
 * and, once loading is done, an empty-state message. Callers own the app lists, the expanded flag
 * and the query. Click, long-click and drag handling pass through to AppTile unchanged.
 */

/**
 * Lays out the recent apps in fixed rows of four tiles, and the caller's expanded flag decides
 * whether every row or only the first is shown.
 */
@Composable
internal fun recentAppsSection(
    recent: List<AppEntry>,
    expanded: MutableState<Boolean>,
    onClick: (AppEntry) -> Unit,
    onLongClick: (AppEntry) -> Unit,
    drag: HomeDrag,
) {
    Column(
        modifier = Modifier.padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Collapsed shows only the first row of four.
        val shown = if (expanded.value) recent else recent.take(4)
        // For example, 10 expanded apps give rows of 4, 4 and 2, and the last row gets two
        // spacers. An empty list gives no rows, so the column stays empty.
        val rows = shown.chunked(4)
        rows.forEach { rowItems ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each tile gets an equal weight, so the four columns keep the same width however
                // long their labels are.
                rowItems.forEach { app ->
                    AppTile(
                        app = app,
                        modifier = Modifier.weight(1f),
                        onLaunch = onClick,
                        onMenu = onLongClick,
                        drag = drag,
                        tag = "recent-app",
                    )
                }
                // Keep real apps aligned to the same four-column grid even
                // when the final row contains fewer than four items.
                repeat(4 - rowItems.size) {
                    Spacer(modifier = Modifier.weight(1f))
                }
            }
        }
    }
}

/**
 * Written as a LazyItemScope extension so it can be emitted inside a lazy list item; the query is
 * only read here.
 */
@Composable
internal fun LazyItemScope.drawerHeaderSection(
    apps: List<AppEntry>,
    state: LauncherState,
    scheme: ColorScheme,
    onClearSearch: () -> Unit,
    query: MutableState<String>,
) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 12.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // A blank or whitespace-only query shows the total; otherwise 1 gives "1 result" and 3
            // gives "3 results".
            val meta = if (query.value.isBlank()) {
                "All apps · ${apps.size}"
            } else {
                "${apps.size} ${if (apps.size == 1) "result" else "results"}"
            }
            Text(meta, modifier = Modifier.weight(1f), color = scheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            // The button is always shown and only calls onClearSearch; it does not reset the query
            // itself.
            TextButton(onClick = onClearSearch) {
                Icon(Icons.Rounded.Close, contentDescription = "Clear search")
            }
        }

        // Skipped while loading, so an empty list that has not loaded yet does not show "No apps
        // found".
        if (apps.isEmpty() && !state.loading) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(24.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("No apps found", color = scheme.onBackground, style = MaterialTheme.typography.titleLarge)
                Text("Try another name", color = scheme.onSurfaceVariant, modifier = Modifier.padding(top = 8.dp))
            }
        }
}
