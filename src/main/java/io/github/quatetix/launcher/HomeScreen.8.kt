/*
 * Builds two home-screen bottom sheets: one for a shortcut whose app is unavailable, offering to
 * remove or keep it, and one that hands a widget's options to widgetSheetContent. A helper starts
 * a widget drag from a view.
 */
package io.github.quatetix.launcher

import android.content.ComponentName
import android.view.View
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

// Relative luminance from the colour's linear channel weights.
private fun Color.luminanceValue(): Float = red * 0.2126f + green * 0.7152f + blue * 0.0722f

/**
 * Starts the drag with the widget entry's key and label; the last argument is always null.
 */
private fun startWidgetDrag(drag: HomeDrag, entry: WidgetEntry, view: View) = drag.start(view, entry.key, entry.label, null)

@Composable
private fun MissingShortcutSheet(id: String, remove: () -> Unit, dismiss: () -> Unit) {
    ModalBottomSheet(onDismissRequest = dismiss) {
        Column(Modifier.fillMaxWidth().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
            Text("Unavailable app", style = MaterialTheme.typography.titleLarge)
            // Shortcut ids carry a prefix before the flattened component name.
            val component = ComponentName.unflattenFromString(id.substringAfter(':'))
            // Without a ':', substringAfter keeps the whole id; if unflattening fails, the raw id
            // is shown instead of a package name.
            Text(component?.packageName ?: id, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text("The app may be removed, disabled or in a locked profile. You can keep its shortcut or remove it from this launcher.")
            // The tag includes the id so tests can target one shortcut; this button calls only
            // remove and leaves closing the sheet to the caller.
            TextButton(onClick = remove, modifier = Modifier.testTag("remove-missing:$id")) { Text("Remove shortcut") }
            TextButton(onClick = dismiss) { Text("Keep") }
        }
    }
}

@Composable
private fun WidgetSheet(
    widget: WidgetEntry,
    model: LauncherModel,
    controller: WidgetHostController,
    dismiss: () -> Unit
) {
    ModalBottomSheet(onDismissRequest = dismiss) {
        // Passes the sheet's ColumnScope receiver as this, so the content lays out inside the
        // sheet.
        widgetSheetContent(widget, controller, dismiss, model, this)
    }
}
