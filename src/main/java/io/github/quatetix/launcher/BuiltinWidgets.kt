/*
 * Renders the launcher's built-in Home tiles and the controls for editing them. BuiltinContent
 * draws a clock when kind is "clock" and a search pill for any other kind. RemoveBadge is a small
 * round button that calls back when tapped. BuiltinSheet reads the LauncherModel state to decide
 * which size steps are allowed, forwards a resize or remove to the model, and then closes itself
 * by calling dismiss.
 */
package io.github.quatetix.launcher

import android.appwidget.AppWidgetHostView
import android.content.ComponentName
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Any kind string other than "clock" falls through to the search pill, so a misspelled kind shows
 * search rather than failing.
 */
@Composable
fun BuiltinContent(
    kind: String,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
) {
    val colors = MaterialTheme.colorScheme
    val context = LocalContext.current
    val density = LocalDensity.current
    // The platform returns the default widget padding in pixels as a Rect, so each side is
    // converted to dp through the current density before use.
    val defaultPadding = AppWidgetHostView.getDefaultPaddingForWidget(
        context,
        ComponentName(context, MainActivity::class.java),
        null,
    )
    val modifierWithWidgetPadding = with(density) {
        modifier.padding(
            start = defaultPadding.left.toDp(),
            top = defaultPadding.top.toDp(),
            end = defaultPadding.right.toDp(),
            bottom = defaultPadding.bottom.toDp(),
        )
    }
    val shape = RoundedCornerShape(24.dp)
    // The clock fills the padded host bounds with an opaque surface;
    // the search pill keeps the unpadded cell bounds.
    val backgroundColor = if (kind == "clock") colors.surface else colors.surface.copy(alpha = 0.92f)
    // Only the clock gets the widget padding and test tag, and the search pill uses the caller's
    // modifier unchanged.
    val contentModifier = when {
        kind != "clock" -> modifier
        else -> modifierWithWidgetPadding.testTag("builtin-clock-surface")
    }
    Surface(
        modifier = contentModifier,
        shape = shape,
        color = backgroundColor,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
    ) {
        if (kind == "clock") {
            BoxWithConstraints(Modifier.fillMaxSize()) {
                // The compact flag forces the small layout even when the tile is tall, and a
                // height under 120dp forces it too.
                val small = compact || maxHeight < 120.dp
                val verticalPadding = if (small) 4.dp else 10.dp
                val unscaledSizeSp = if (small) 60 else 74
                // The unscaled stack height is a fixed 60 or 74 sp turned into dp, so it follows
                // the user's font scale, and at scale 1 it is 60dp or 74dp.
                val unscaledHeight = with(density) { unscaledSizeSp.sp.toDp() }
                // Scale the fixed-size stack (weekday -> time -> date) so the lowest
                // text band stays visible within the available height.
                val fit = ((maxHeight - verticalPadding * 2 - 4.dp) / unscaledHeight)
                    .coerceIn(0.10f, 1f)
                // Example at font scale 1 with maxHeight 50dp: small is true, vertical is 4dp, and
                // fit = (50 − 8 − 4) / 60 ≈ 0.63, so the weekday size becomes 12 × 0.63 ≈ 7.6.
                // With a 200dp height the ratio is about 2.4 and is clamped to 1. A negative ratio
                // on very short tiles is raised to 0.10.
                Column(
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = verticalPadding),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    // Every float passed to ClockLabel is multiplied by fit, so all three rows
                    // shrink together. The weekday colour is one of two fixed values, picked by
                    // whether the theme surface equals AuroraTokens.darkSurface.
                    ClockLabel(
                        "weekday",
                        if (small) 12f * fit else 14f * fit,
                        if (small) 14f * fit else 18f * fit,
                        Color(if (colors.surface == AuroraTokens.darkSurface) 0xFFF07178 else 0xFFBD3347),
                        FontWeight.SemiBold.weight,
                    )
                    ClockLabel(
                        "time",
                        if (small) 28f * fit else 34f * fit,
                        if (small) 32f * fit else 40f * fit,
                        colors.onSurface,
                    )
                    ClockLabel(
                        "date",
                        if (small) 11f * fit else 12f * fit,
                        if (small) 14f * fit else 16f * fit,
                        colors.onSurfaceVariant,
                    )
                }
            }
        } else {
            Row(
                modifier = Modifier.padding(horizontal = 18.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The null content description leaves the icon out of accessibility, and the
                // visible text describes the tile instead.
                Icon(Icons.Default.Search, null, tint = colors.primary)
                Text("Search apps", color = colors.onSurfaceVariant, fontSize = 15.sp)
            }
        }
    }
}

/**
 * The default test tag is built from label, so two badges with the same label share a tag unless
 * the caller passes its own.
 */
@Composable
fun RemoveBadge(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    tag: String = "remove:$label",
) {
    Surface(
        modifier = modifier.size(32.dp).testTag(tag),
        shape = CircleShape,
        color = MaterialTheme.colorScheme.surfaceVariant,
        tonalElevation = 0.dp,
        shadowElevation = 2.dp,
    ) {
        // The click target is the inner Box filling the fixed 32dp circle, so the whole badge is
        // tappable. The semantics description names the label for screen readers.
        Box(
            Modifier
                .fillMaxSize()
                .clickable(onClick = onClick)
                .semantics { contentDescription = "Remove $label from Home" },
            contentAlignment = Alignment.Center,
        ) {
            Text("−", fontSize = 24.sp, fontWeight = FontWeight.Medium)
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BuiltinSheet(
    builtin: BuiltinEntry,
    model: LauncherModel,
    dismiss: () -> Unit,
) {
    // State is collected so the Wider button's limit follows changes to the column count while the
    // sheet is open.
    val state by model.state.collectAsState()
    ModalBottomSheet(onDismissRequest = dismiss) {
        Column(
            Modifier.padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(builtin.label, style = MaterialTheme.typography.titleLarge)
            Text(
                "${builtin.width} × ${builtin.height} cells",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each resize passes a one-cell delta for width or height, and then closes the
                // sheet. The enabled flags keep width between 2 and the column count and height
                // between 1 and 2. For example, a 4-column grid with a width of 4 disables Wider.
                TextButton(
                    onClick = { model.resizeBuiltin(builtin.key, -1, 0); dismiss() },
                    enabled = builtin.width > 2,
                ) { Text("Narrower") }
                TextButton(
                    onClick = { model.resizeBuiltin(builtin.key, 1, 0); dismiss() },
                    enabled = builtin.width < state.preferences.columns,
                ) { Text("Wider") }
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                TextButton(
                    onClick = { model.resizeBuiltin(builtin.key, 0, -1); dismiss() },
                    enabled = builtin.height > 1,
                ) { Text("Shorter") }
                TextButton(
                    onClick = { model.resizeBuiltin(builtin.key, 0, 1); dismiss() },
                    enabled = builtin.height < 2,
                ) { Text("Taller") }
            }
            // Remove has no enabled condition, so it is always offered, and the sheet closes right
            // after the model call.
            TextButton(
                onClick = { model.removeBuiltin(builtin.key); dismiss() },
            ) { Text("Remove") }
            TextButton(onClick = dismiss) { Text("Close") }
        }
    }
}
