/*
 * Builds the launcher's settings screen as a Compose page of grouped rows, reading the current
 * LauncherState and passing every user choice back through caller-supplied callbacks. The function
 * keeps no state of its own: chip selection, link text and toggle position all derive from state,
 * so a change appears only after the caller updates state and recomposition runs. Test tags on
 * each control give UI tests stable handles.
 */
package io.github.quatetix.launcher

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import io.github.quatetix.shared.settings.SettingsAbout
import io.github.quatetix.shared.settings.SettingsGroup
import io.github.quatetix.shared.settings.SettingsLink
import io.github.quatetix.shared.settings.SettingsPage
import io.github.quatetix.shared.settings.SettingsToggle

@Composable
private fun LauncherSettings(
    state: LauncherState,
    onDismiss: () -> Unit,
    onDefault: () -> Unit,
    onTheme: (String) -> Unit,
    onColumns: (Int) -> Unit,
    onWallpaper: (Boolean) -> Unit,
    onChoosePhoto: () -> Unit,
    onWallpaperSettings: () -> Unit,
    onBadges: (Boolean) -> Unit,
) {
    // Read once in composable scope and handed to homeScreenGroup, since colorScheme can only be
    // read during composition.
    val scheme = MaterialTheme.colorScheme

    SettingsPage(
        title = "Launcher",
        onClose = onDismiss,
        closeTestTag = "close-settings",
    ) {
        SettingsGroup("Default app") {
            // Title, value and content description all switch on state.defaultHome, while the same
            // onDefault callback serves both cases.
            SettingsLink(
                title = if (state.defaultHome) "Default home app" else "Make Aurora your home",
                value = if (state.defaultHome) "Aurora opens when you go Home." else "Choose Aurora in Android’s home app chooser.",
                onClick = onDefault,
                modifier = Modifier.testTag("choose-default-home").semantics {
                    contentDescription = if (state.defaultHome) "Home app settings" else "Set as default"
                },
            )
        }

        SettingsGroup("Appearance") {
            Text("Theme", fontWeight = FontWeight.Medium)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A chip shows as selected only when preferences.theme equals its option exactly,
                // and its label capitalises the first letter, so "dark" reads "Dark".
                listOf("system", "light", "dark").forEach { option ->
                    FilterChip(
                        selected = state.preferences.theme == option,
                        onClick = remember(onTheme, option) { { onTheme(option) } },
                        label = { Text(option.replaceFirstChar { it.uppercase() }) },
                        modifier = Modifier.testTag("theme:$option"),
                    )
                }
            }
        }

        SettingsGroup("Background") {
            SettingsLink(
                title = "Choose photo",
                value = "Pick a photo, then crop and apply it in Android’s wallpaper preview.",
                onClick = onChoosePhoto,
                modifier = Modifier.testTag("choose-wallpaper-photo"),
            )
            SettingsLink(
                title = "Wallpaper & style",
                value = "Choose Android wallpapers, including live wallpapers where supported.",
                onClick = onWallpaperSettings,
                modifier = Modifier.testTag("wallpaper-settings"),
            )
            // The switch mirrors state.preferences.wallpaper and only reports taps through
            // onWallpaper, so it stays unchanged until the caller writes the new value into state.
            SettingsToggle(
                title = "Use device wallpaper",
                checked = state.preferences.wallpaper,
                onCheckedChange = onWallpaper,
                subtitle = "Turn off for the Aurora background. Applying a new Home wallpaper turns this on.",
                modifier = Modifier.testTag("device-wallpaper"),
            )
        }
        // Passes the group's receiver as the last argument so the home-screen rows are placed
        // inside this group.
        SettingsGroup("Home screen") { homeScreenGroup(state, onBadges, scheme, onColumns, this) }
        SettingsAbout(appName = "Launcher", versionName = "0.3.21")
    }
}
