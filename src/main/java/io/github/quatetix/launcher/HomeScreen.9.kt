/*
 * Renders a sheet of actions for one placed widget: its label and cell size, one-cell resize steps
 * sent to the model, removal through the host controller, and a close button. Every action button
 * ends by calling onClose, so each press dismisses the sheet.
 */
package io.github.quatetix.launcher

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/**
 * The ColumnScope receiver means callers must invoke this inside a column scope, while the content
 * lays itself out in its own nested Column.
 */
@Composable
private fun ColumnScope.WidgetSheetContent(entry: WidgetEntry, controller: WidgetHostController?, onClose: () -> Unit, model: LauncherModel) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(entry.label, style = MaterialTheme.typography.titleLarge)
        Text("${entry.width} × ${entry.height} cells")
        // Resize buttons are shown only for the axes the widget can be resized along.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            if (entry.resizeX) {
                // Each resize button sends a one-cell delta on a single axis for this entry's key,
                // for example Width − passes (-1, 0).
                TextButton(onClick = { entry.let { model.resizeWidget(it.key, -1, 0) }; onClose() }) { Text("Width −") }
                TextButton(onClick = { entry.let { model.resizeWidget(it.key, 1, 0) }; onClose() }) { Text("Width +") }
            }
            if (entry.resizeY) {
                TextButton(onClick = { entry.let { model.resizeWidget(it.key, 0, -1) }; onClose() }) { Text("Height −") }
                TextButton(onClick = { entry.let { model.resizeWidget(it.key, 0, 1) }; onClose() }) { Text("Height +") }
            }
        }
        // With a null controller nothing is removed, but the sheet still closes.
        TextButton(onClick = { controller?.remove(entry); onClose() }, modifier = Modifier.testTag("remove-widget")) { Text("Remove") }
        TextButton(onClick = onClose) { Text("Close") }
    }
}
