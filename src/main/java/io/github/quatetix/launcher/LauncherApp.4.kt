/*
 * Renders the launcher's app drawer as a Compose screen. It has a header with back, select and
 * settings actions, a scrolling list of apps, and a search field below the list. The query is kept
 * in saveable state and passed to searchApps, and the results are grouped by heading into
 * sections. While the query is blank, a collapsible Recent block sits above the sections. It is
 * filled from recent apps or, if there are none, from pinned apps. Every launch, whether from a
 * row or from the keyboard's search action, goes through one wrapper that hides the keyboard only
 * when onLaunch reports success.
 */
package io.github.quatetix.launcher

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

import io.github.quatetix.shared.settings.AuroraActionBar
import io.github.quatetix.shared.settings.AuroraTextAction
import io.github.quatetix.shared.settings.SettingsButton

// The app drawer: the back and settings actions, the alphabetical list of apps and the search field.
@Composable
private fun AppDrawer(
    state: LauncherState,
    focusSearch: Boolean,
    onBack: () -> Unit,
    onSettings: () -> Unit,
    onRefresh: () -> Unit,
    onLaunch: (AppEntry) -> Boolean,
    onMenu: (AppEntry) -> Unit,
    drag: HomeDrag,
    onSelect: (String) -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    // rememberSaveable keeps the typed query across configuration changes such as rotation, so the
    // filtered list is not reset.
    var query by rememberSaveable { mutableStateOf("") }
    val results = remember(state.apps, query) { searchApps(state.apps, query) }
    // groupBy keeps headings, and apps within each heading, in the order they first appear, so the
    // section order follows the order searchApps returns.
    val sections = remember(results) { results.groupBy { it.heading } }
    val focus = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current
    // Paused apps are removed before take(8), so a paused app never takes one of the eight
    // suggestion slots.
    val suggestions = remember(state.apps, state.recent) { orderedApps(state.apps, state.recent).filterNot { it.paused }.take(8) }
    val recentSuggestions = remember(suggestions, state.apps, state.preferences) {
        // The fallback runs only when suggestions is empty. It checks pinned places in the order
        // home, folder apps, then dock, and distinctBy keeps only the first entry for each id, so
        // an app pinned both on home and in the dock appears once.
        suggestions.ifEmpty {
            val pinned = state.preferences.home + state.preferences.folders.flatMap { it.apps } + state.preferences.dock
            orderedApps(state.apps, pinned).filterNot { it.paused }.distinctBy { it.id }.take(8)
        }
    }
    // Remembering the lambda keyed on onLaunch and keyboard gives every row the same instance
    // until one of them changes. The trailing Unit fixes the lambda's result as Unit, whatever the
    // if yields.
    val launchApp = remember(onLaunch, keyboard) {
        { app: AppEntry ->
            if (onLaunch(app)) keyboard?.hide()
            Unit
        }
    }
    // Remembers whether the Recent block is open across configuration changes; it starts expanded.
    var recentExpanded by rememberSaveable { mutableStateOf(true) }
    // The background is applied before the insets paddings, so it fills the whole screen.
    // imePadding lifts the search field at the bottom above the soft keyboard.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.background.copy(alpha = 0.82f))
            .safeDrawingPadding()
            .imePadding()
            .padding(horizontal = 20.dp)
            .testTag("app-drawer"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(modifier = Modifier.height(64.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, modifier = Modifier.testTag("drawer-back")) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "Home", tint = colors.onBackground)
            }
            Text("Search", modifier = Modifier.weight(1f), color = colors.onBackground, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            AuroraActionBar {
                // Passes the current query to onSelect as typed, which can be an empty string.
                AuroraTextAction(onClick = { onSelect(query) }, modifier = Modifier.testTag("select-folder-apps")) { Text("Select") }
                SettingsButton(onClick = onSettings)
            }
        }
        // weight(1f) gives the list all the height the header and search field leave, which keeps
        // the search field at the bottom.
        LazyColumn(Modifier.weight(1f).testTag("alphabetical-apps"), contentPadding = PaddingValues(bottom = 24.dp)) {
            // A query of only spaces counts as blank and hides Recent, while searchApps still
            // receives those spaces.
            if (query.isBlank() && recentSuggestions.isNotEmpty()) item {
                Column(Modifier.fillMaxWidth().padding(bottom = 16.dp)) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(18.dp))
                            .clickable { recentExpanded = !recentExpanded }
                            .padding(vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text("Recent", Modifier.weight(1f), color = colors.primary, fontWeight = FontWeight.Bold)
                        Icon(
                            if (recentExpanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
                            contentDescription = if (recentExpanded) "Collapse recent apps" else "Expand recent apps",
                            tint = colors.primary,
                        )
                    }
                    if (recentExpanded) {
                        // Recent rows use a different test-tag prefix, because the same app can
                        // also appear in its alphabetical section.
                        recentSuggestions.forEach { app ->
                            AppRow(app, query.isBlank(), true, emptyList(), launchApp, onMenu, drag, onRefresh, Modifier.fillMaxWidth().testTag("recent-${app.id}"))
                        }
                    }
                }
            }
            sections.forEach { (heading, apps) ->
                item { Text(heading, color = colors.primary, fontWeight = FontWeight.Bold, modifier = Modifier.fillMaxWidth().padding(top = 12.dp, bottom = 8.dp)) }
                // LazyColumn throws if two items share a key, so app ids must be unique across all
                // sections. Recent rows avoid clashing because they all sit inside one unkeyed
                // item.
                items(apps, key = { it.id }) { app -> AppRow(app, query.isBlank(), false, emptyList(), launchApp, onMenu, drag, onRefresh, Modifier.fillMaxWidth().testTag("drawer-${app.id}")) }
            }
        }
        // The keyboard's search action launches only when exactly one result matches. With zero or
        // several results, singleOrNull returns null and nothing happens.
        OutlinedTextField(
            query,
            { query = it },
            Modifier.fillMaxWidth().padding(vertical = 8.dp).focusRequester(focus).testTag("app-search"),
            placeholder = { Text("Search apps") },
            leadingIcon = { Icon(Icons.Filled.Search, null) },
            trailingIcon = { if (query.isNotEmpty()) IconButton({ query = "" }) { Icon(Icons.Filled.Close, "Clear") } },
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { results.singleOrNull()?.let(launchApp) }),
            shape = RoundedCornerShape(28.dp),
        )
        // The effect restarts whenever focusSearch changes. Focus is requested and the keyboard
        // shown only when it becomes true; switching to false leaves focus as it was.
        LaunchedEffect(focusSearch) { if (focusSearch) { focus.requestFocus(); keyboard?.show() } }
    }
}
