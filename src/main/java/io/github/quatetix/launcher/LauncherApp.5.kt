/*
 * Fills a LazyListScope with the drawer's rows in a fixed order: an optional recent block, one
 * matches item, then a heading item and app items for each sections entry, in the map's iteration
 * order. The recent block and the section rows share the same launch and favorite callbacks. The
 * caller owns recentExpanded; it is read here for the toggle label and also passed to
 * recentAppsList.
 */
package io.github.quatetix.launcher

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import io.github.quatetix.shared.settings.AuroraTextAction

// Builds the app drawer's lazy list: the recent-apps block with its show more or less toggle,
// the search matches, and the grouped sections of apps.
private fun LazyListScope.appDrawerContent(
    recentApps: List<AppEntry>,
    sections: Map<String, List<AppEntry>>,
    query: MutableState<String>,
    scheme: ColorScheme,
    recentShown: List<AppEntry>,
    recentExpanded: MutableState<Boolean>,
    onLaunchRecent: (AppEntry) -> Unit,
    onFavoriteRecent: (AppEntry) -> Unit,
    drag: HomeDrag,
    matches: List<AppEntry>,
    launcherState: LauncherState,
    onFirstMatch: () -> Unit,
) {
    // The recent block is added only when the query is empty or whitespace-only and recentApps is
    // non-empty, so typing any visible character removes it.
    if (query.value.isBlank() && recentApps.isNotEmpty()) {
        item(key = "recent-apps") {
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The title follows recentShown rather than recentApps, so an empty recentShown
                // with non-empty recentApps shows "Quick apps".
                Text(
                    text = if (recentShown.isNotEmpty()) "Recently opened" else "Quick apps",
                    color = scheme.onBackground,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f),
                )
                // The toggle appears only with five or more recent apps; with exactly 4 there is
                // no button.
                if (recentApps.size > 4) {
                    // Flipping the caller's MutableState recomposes this label and the
                    // recentAppsList that reads the same state.
                    AuroraTextAction(
                        onClick = { recentExpanded.value = !recentExpanded.value },
                        modifier = Modifier.testTag("recent-toggle"),
                    ) {
                        Text(if (recentExpanded.value) "Show less" else "Show more")
                    }
                }
            }
            Surface(
                modifier = Modifier.fillMaxWidth().testTag("recent-apps"),
                shape = RoundedCornerShape(26.dp),
                color = scheme.surface.copy(alpha = 0.88f),
            ) {
                recentAppsList(
                    list = recentApps,
                    expanded = recentExpanded,
                    onLaunch = onLaunchRecent,
                    onFavorite = onFavoriteRecent,
                    drag = drag,
                )
            }
        }
    }
    // This item is always emitted, even when matches is empty or the query is blank.
    item(key = "matches") {
        matchesItem(matches, launcherState, scheme, onFirstMatch, query)
    }
    // Every key in the list must be unique, and lazy lists throw on a repeated key, so an app id
    // must never equal another app's id, "matches", "recent-apps" or a "heading:" key.
    sections.forEach { (letter, apps) ->
        item(key = "heading:$letter") {
            Text(
                text = letter,
                color = scheme.primary,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(top = 16.dp, bottom = 6.dp),
            )
        }
        // Section rows reuse onFavoriteRecent and onLaunchRecent, so grouped apps launch and
        // favorite through the same callbacks as recent ones.
        items(
            apps,
            key = { it.id },
        ) { appDrawerItem(it, drag, onFavoriteRecent, onLaunchRecent, scheme) }
    }
}
