/*
 * Wraps any composable in a centred Box and, when the count is positive, overlays an
 * error-coloured circular badge at its top-end corner. The badge text comes from badgeLabel, which
 * caps long counts. folderBadge computes a folder's count by summing its member apps' badge
 * values, and its result can be passed as the count here.
 */
package io.github.quatetix.launcher

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * content is drawn first so the badge, declared after it, paints on top; name feeds both the test
 * tag and the spoken description.
 */
@Composable
fun BadgeIcon(
    count: Int,
    name: String,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        content()
        // Zero and negative counts show no badge at all, so badgeLabel only ever formats positive
        // numbers here.
        if (count > 0) {
            // The 3 dp offset pushes the badge slightly past the top-right edge of the content.
            // The 21 dp minimums keep a single digit round, while wider labels such as "99+"
            // stretch it into a pill. The background-coloured border separates it from the icon
            // behind.
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .offset(x = 3.dp, y = (-3).dp)
                    .heightIn(min = 21.dp)
                    .widthIn(min = 21.dp)
                    .background(MaterialTheme.colorScheme.error, CircleShape)
                    .border(1.5.dp, MaterialTheme.colorScheme.background, CircleShape)
                    .padding(horizontal = 5.dp, vertical = 1.dp)
                    .testTag("app-badge:$name")
                    .semantics { contentDescription = "$name, $count pending" },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = badgeLabel(count),
                    color = MaterialTheme.colorScheme.onError,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 17.sp,
                    maxLines = 1,
                )
            }
        }
    }
}

/** The badge text: the count itself up to 99, then "99+" so the pill stays short. */
fun badgeLabel(count: Int): String = if (count > 99) "99+" else count.toString()

/** A folder's badge is the sum of its member apps' badges; members with no app add nothing. */
fun folderBadge(folder: FolderEntry, apps: List<AppEntry>): Int =
    folder.apps.sumOf { id -> apps.firstOrNull { it.id == id }?.badge ?: 0 }
