/*
 * Builds the launcher's Material 3 color scheme from either the dark or the light Aurora token set
 * and wraps the content in it. Each Material role maps to a few shared tokens: the accent covers
 * primary, secondary and tint; the elevated color covers containers and the two highest surface
 * containers; the surface and background colors cover the rest. Colors come only from the `dark`
 * flag the caller passes in. The theme does not read the system setting or use dynamic color.
 */
package io.github.quatetix.launcher

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.material3.LocalContentColor
import androidx.compose.ui.unit.dp

val LauncherIconSize = 60.dp
val LauncherListIconSize = 56.dp

@Composable
fun AuroraTheme(dark: Boolean, content: @Composable () -> Unit) {
    val scheme = if (dark) {
        // The dark scheme uses the elevated color for surfaceBright. The light scheme uses the
        // plain surface color for it, so the two schemes differ in this role, not just in their
        // token set.
        darkColorScheme(
            primary = AuroraTokens.darkAccent, onPrimary = AuroraTokens.darkOnAccent,
            primaryContainer = AuroraTokens.darkElevated, onPrimaryContainer = AuroraTokens.darkText,
            secondary = AuroraTokens.darkAccent, onSecondary = AuroraTokens.darkOnAccent,
            secondaryContainer = AuroraTokens.darkElevated, onSecondaryContainer = AuroraTokens.darkText,
            background = AuroraTokens.darkBackground, onBackground = AuroraTokens.darkText,
            surface = AuroraTokens.darkSurface, onSurface = AuroraTokens.darkText,
            surfaceVariant = AuroraTokens.darkElevated, onSurfaceVariant = AuroraTokens.darkSecondary,
            surfaceTint = AuroraTokens.darkAccent, outline = AuroraTokens.darkBorder,
            surfaceBright = AuroraTokens.darkElevated, surfaceDim = AuroraTokens.darkBackground,
            surfaceContainer = AuroraTokens.darkSurface,
            surfaceContainerHigh = AuroraTokens.darkElevated,
            surfaceContainerHighest = AuroraTokens.darkElevated,
            surfaceContainerLow = AuroraTokens.darkSurface,
            surfaceContainerLowest = AuroraTokens.darkBackground,
        )
    } else {
        lightColorScheme(
            primary = AuroraTokens.lightAccent, onPrimary = AuroraTokens.lightOnAccent,
            primaryContainer = AuroraTokens.lightElevated, onPrimaryContainer = AuroraTokens.lightText,
            secondary = AuroraTokens.lightAccent, onSecondary = AuroraTokens.lightOnAccent,
            secondaryContainer = AuroraTokens.lightElevated, onSecondaryContainer = AuroraTokens.lightText,
            background = AuroraTokens.lightBackground, onBackground = AuroraTokens.lightText,
            surface = AuroraTokens.lightSurface, onSurface = AuroraTokens.lightText,
            surfaceVariant = AuroraTokens.lightElevated, onSurfaceVariant = AuroraTokens.lightSecondary,
            surfaceTint = AuroraTokens.lightAccent, outline = AuroraTokens.lightBorder,
            surfaceBright = AuroraTokens.lightSurface, surfaceDim = AuroraTokens.lightBackground,
            surfaceContainer = AuroraTokens.lightSurface,
            surfaceContainerHigh = AuroraTokens.lightElevated,
            surfaceContainerHighest = AuroraTokens.lightElevated,
            surfaceContainerLow = AuroraTokens.lightSurface,
            surfaceContainerLowest = AuroraTokens.lightBackground,
        )
    }
    MaterialTheme(colorScheme = scheme) {
        // MaterialTheme alone leaves LocalContentColor at its default of black. Providing
        // onBackground here makes bare Text and Icon drawn outside a Surface use the theme's text
        // token, which keeps them readable on the dark background.
        CompositionLocalProvider(LocalContentColor provides scheme.onBackground, content = content)
    }
}
