/*
 * Shows a bottom sheet where the user searches for widgets and adds one to the launcher page given
 * by page. Two built-in kinds are listed first, then the Android widget providers reported by the
 * controller, and one search query filters both. WidgetPicker reads the provider list and the
 * launcher state, then hands each provider to ProviderPreview. ProviderPreview loads that
 * provider's preview on the IO dispatcher and chooses how to draw it. A built-in is added through
 * model.addBuiltin, while a provider is added through controller.add, and both receive the same
 * page index.
 */
package io.github.quatetix.launcher

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * With a null controller the provider list is empty, so only the built-ins can be listed, followed
 * by the empty-list message when the query is blank.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WidgetPicker(
    controller: WidgetHostController?,
    model: LauncherModel,
    page: Int,
    dismiss: () -> Unit
) {
    // Keyed only on controller, so providers() runs once per controller instance rather than on
    // each recomposition or keystroke, and the list keeps whatever that call returned.
    val providers = remember(controller) { controller?.providers().orEmpty() }
    // Collected as state so a change in installed built-ins recomposes the sheet and flips the
    // matching button to Added.
    val state by model.state.collectAsState()
    var query by remember { mutableStateOf("") }
    // Both the candidate text and the query pass through normalized(), so the containment test
    // compares them after the same transformation. The "Aurora" prefix lets the source label text
    // be searched along with the entry label.
    val filteredBuiltins = listOf("clock", "search").filter {
        val source = normalized("Aurora ${BuiltinEntry(it).label}")
        source.contains(normalized(query))
    }
    // Matching includes the provider's package name, so a query can find a widget by its package
    // as well as by its label.
    val filtered = providers.filter { item ->
        val source = normalized("${item.label} ${item.info.provider.packageName}")
        source.contains(normalized(query))
    }
    // Skipping the partial state makes the sheet open straight to full height.
    val sheet = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    ModalBottomSheet(onDismissRequest = dismiss, sheetState = sheet) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    "Widgets",
                    style = MaterialTheme.typography.headlineMedium,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f)
                )
                TextButton(
                    onClick = dismiss,
                    modifier = Modifier.testTag("close-widget-picker")
                ) {
                    Icon(Icons.Rounded.Close, "Close widget picker")
                }
            }

            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                placeholder = { Text("Search widgets") },
                singleLine = true,
                shape = RoundedCornerShape(24.dp),
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("widget-search")
            )

            // The height cap keeps long lists inside the sheet, so the column scrolls once its
            // content passes 460dp.
            LazyColumn(
                Modifier
                    .fillMaxWidth()
                    .heightIn(max = 460.dp)
                    .testTag("widget-browser"),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                contentPadding = PaddingValues(bottom = 20.dp)
            ) {
                // Built-in keys are the bare kind strings, which contain no colon. Provider keys
                // always contain one, so the two groups cannot collide in the same LazyColumn.
                filteredBuiltins.forEach { kind ->
                    item(key = kind) {
                        val entry = BuiltinEntry(kind)
                        Surface(
                            shape = RoundedCornerShape(24.dp),
                            color = MaterialTheme.colorScheme.surfaceVariant
                        ) {
                            Column(
                                Modifier.padding(16.dp),
                                verticalArrangement = Arrangement.spacedBy(12.dp)
                            ) {
                                Row(
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Column(Modifier.weight(1f)) {
                                        Text(entry.label, fontWeight = FontWeight.SemiBold)
                                        // This size text is fixed for every built-in and is not
                                        // read from any entry.
                                        Text(
                                            "Aurora \u00b7 4 \u00d7 1",
                                            style = MaterialTheme.typography.labelSmall,
                                            color = MaterialTheme.colorScheme.onSurfaceVariant
                                        )
                                    }
                                    // A kind already present in preferences disables its button,
                                    // so this picker never offers the same built-in twice.
                                    val installed = state.preferences.builtins.any {
                                        it.kind == kind
                                    }
                                    // The sheet closes only when addBuiltin returns true. On false
                                    // it stays open with the button still enabled.
                                    TextButton(
                                        onClick = {
                                            if (model.addBuiltin(kind, page)) {
                                                dismiss()
                                            }
                                        },
                                        enabled = !installed,
                                        modifier = Modifier.testTag("add-builtin:$kind")
                                    ) {
                                        Text(if (installed) "Added" else "Add")
                                    }
                                }
                                // Built-ins show their real content at a fixed 110dp instead of a
                                // loaded preview.
                                BuiltinContent(
                                    kind,
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .height(110.dp)
                                )
                            }
                        }
                    }
                }

                // The key joins serial and the flattened component name, so the same component
                // listed under two serial values still gets two distinct keys, as LazyColumn
                // requires.
                items(
                    filtered,
                    key = { item -> "${item.serial}:${item.info.provider.flattenToString()}" }
                ) { item ->
                    // Providers only exist when a controller is present
                    if (controller != null) {
                        ProviderPreview(
                            provider = item,
                            controller = controller,
                            page = page,
                            dismiss = dismiss
                        )
                    }
                }
                // Shown only when neither a provider nor a built-in matched the query.
                if (filtered.isEmpty() && filteredBuiltins.isEmpty() && query.isNotBlank()) {
                    item {
                        Text(
                            "No matching widgets",
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
                // This message needs a blank query and the previous one a non-blank query, so at
                // most one of them is shown.
                if (providers.isEmpty() && query.isBlank()) {
                    item {
                        Text(
                            "No installed Android widgets report availability",
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
            }
        }
    }
}

/**
 * One provider card. Clicking anywhere on the card and clicking its button both call
 * controller.add for the same page and then dismiss unconditionally.
 */
@Composable
internal fun ProviderPreview(
    provider: WidgetProvider,
    controller: WidgetHostController,
    page: Int,
    dismiss: () -> Unit
) {
    // A null value means the preview is still loading. Keying on provider resets it to null when
    // the card is reused for another provider.
    var preview by remember(provider) { mutableStateOf<WidgetPreview?>(null) }
    // Runs preview off the main thread. A new provider cancels the running load and starts
    // another.
    LaunchedEffect(provider) {
        preview = withContext(Dispatchers.IO) {
            controller.preview(provider)
        }
    }
    val entry = remember(provider) {
        // Any exception from entry becomes null. That hides the cell-size line and makes the
        // preview height fall back to the default.
        runCatching { controller.entry(provider, 0) }.getOrNull()
    }
    Surface(
        onClick = {
            controller.add(provider, page)
            dismiss()
        },
        shape = RoundedCornerShape(24.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
        modifier = Modifier.fillMaxWidth()
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(Modifier.weight(1f)) {
                    Text(
                        provider.label + if (provider.work) " \u00b7 Work" else "",
                        fontWeight = FontWeight.SemiBold
                    )
                    if (entry != null) {
                        Text(
                            "${entry.width} \u00d7 ${entry.height} cells",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
                TextButton(
                    onClick = {
                        controller.add(provider, page)
                        dismiss()
                    }
                ) {
                    Text("Add widget")
                }
            }
            // Each cell row counts as 88dp, clamped to 100..220. A height of 1 gives 88, raised to
            // 100; 2 gives 176; 3 gives 264, cut to 220; no entry gives 140.
            val previewHeight = (if (entry != null) entry.height * 88 else 140).coerceIn(100, 220).dp
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(previewHeight)
                    .testTag("widget-preview:${provider.info.provider.flattenToString()}"),
                contentAlignment = Alignment.Center
            ) {
                // Copying the delegated state into a local val lets the when branches smart-cast
                // it as non-null.
                val current = preview
                when {
                    current == null -> CircularProgressIndicator(Modifier.size(28.dp))
                    // A generated remote view or a layout preview takes priority over a static
                    // image when both are present.
                    current.remote != null || current.layout -> {
                        AndroidView(
                            factory = { controller.previewView(provider, current) },
                            modifier = Modifier
                                .fillMaxSize()
                                .testTag(
                                    if (current.remote != null) {
                                        "preview-generated"
                                    } else {
                                        "preview-layout"
                                    }
                                )
                        )
                    }
                    // Reached only when there is no remote view and no layout, and the image
                    // exists. The bitmap is scaled to fit inside the box.
                    current.image != null -> Image(
                        bitmap = current.image.asImageBitmap(),
                        contentDescription = "${provider.label} preview",
                        contentScale = ContentScale.Fit,
                        modifier = Modifier
                            .fillMaxSize()
                            .testTag("preview-image")
                    )
                    else -> Text(
                        "Preview unavailable",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
        }
    }
}
