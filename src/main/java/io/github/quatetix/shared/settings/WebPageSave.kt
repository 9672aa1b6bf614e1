/*
 * Reads a save-web-page intent into a checked http(s) URL and shows a bottom sheet where the user
 * picks a title and a destination before the save is handed to a caller-supplied callback.
 * webPageFrom filters the intent, and the sheet takes its URL as the key for its state. When the
 * URL changes, the sheet loads destinations through the suspend load lambda and preselects the
 * first one. It then calls save with the title, the selected id, close and a lambda that clears
 * the saving flag. While saving is true, dismissal, selection and title edits are blocked until
 * the caller invokes one of those two callbacks.
 */
package io.github.quatetix.shared.settings

import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import java.net.URI
import java.util.concurrent.CancellationException

/**
 * Action that webPageFrom requires; any other action yields null.
 */
const val SAVE_WEB_PAGE = "io.github.quatetix.SAVE_WEB_PAGE"
/**
 * Extra key the URL is read from.
 */
const val WEB_PAGE_URL = "aurora_page_url"

/**
 * Returns the page URL carried by a save-web-page intent, or null when the
 * intent has another action or the URL is not a plain http(s) address.
 */
internal fun webPageFrom(intent: Intent): String? {
    if (intent.action != SAVE_WEB_PAGE) return null
    val page = intent.getStringExtra(WEB_PAGE_URL) ?: return null
    // A share extra is untrusted and bounded so a sender cannot make us
    // parse an arbitrarily large payload.
    if (page.length > 8192 || page.any(Char::isISOControl)) return null
    return page.takeIf {
        runCatching {
            val uri = URI(it)
            uri.scheme in listOf("http", "https") && uri.host != null && uri.rawUserInfo == null
        }.getOrDefault(false)
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun WebPageSaveSheet(
    url: String,
    note: Boolean,
    load: suspend () -> List<PageDestination>,
    save: (String, String, () -> Unit, () -> Unit) -> Unit,
    close: () -> Unit,
) {
    // The sheet owns only the quick inputs; it loads destinations once per URL
    // and delegates the actual save to the caller.
    var title by rememberSaveable(url) { mutableStateOf(if (note) "Saved page" else "") }
    // Title, selection and search use rememberSaveable keyed on the URL, so they survive
    // recreation but reset for a new URL.
    var destination by rememberSaveable(url) { mutableStateOf<String?>(null) }
    var search by rememberSaveable(url) { mutableStateOf("") }
    // Rows, error and loading use plain remember, so they are rebuilt by reloading rather than
    // restored.
    var rows by remember(url) { mutableStateOf(emptyList<PageDestination>()) }
    var error by remember(url) { mutableStateOf<String?>(null) }
    var loading by remember(url) { mutableStateOf(true) }
    // Not keyed on the URL, so a save in flight stays locked even if the URL changes.
    var saving by remember { mutableStateOf(false) }

    LaunchedEffect(url) {
        try {
            rows = load()
            // A restored selection is kept. Otherwise the first row is chosen, and an empty list
            // leaves null, which keeps Create disabled.
            if (destination == null) destination = rows.firstOrNull()?.id
        } catch (e: Exception) {
            // Cancellation is rethrown so the effect can stop when the URL changes or the sheet
            // leaves composition.
            if (e is CancellationException) throw e
            // An exception with a null message leaves error null, so an empty list then shows the
            // create-a-list hint rather than an error.
            error = e.message
        } finally {
            // Runs on success, failure and cancellation, so the progress bar never stays up after
            // the load ends.
            loading = false
        }
    }
    // Dismissing the sheet is ignored while a save is in flight; the sheet state also refuses to
    // hide then, so a swipe or scrim tap cannot leave a hidden sheet behind.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true, confirmValueChange = { it != SheetValue.Hidden || !saving })
    ModalBottomSheet(onDismissRequest = { if (!saving) close() }, sheetState = sheetState) {
        Column(
            Modifier
                .fillMaxWidth()
                .fillMaxHeight(.88f)
                .imePadding()
                .padding(horizontal = 20.dp),
        ) {
            SettingsHeader(
                title = if (note) "Create Note" else "Create Task",
                parent = "Browser",
                close = { if (!saving) close() },
            ) {
                Button(
                    onClick = { destination?.let { saving = true; save(title, it, close) { saving = false } } },
                    enabled = !saving && !loading && destination != null,
                    modifier = Modifier.testTag("web-save-submit"),
                ) { Text(if (saving) "Saving…" else "Create") }
            }
            Text(url, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 3)
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(
                value = title,
                onValueChange = { title = it },
                label = { Text(if (note) "Title" else "Title (optional)") },
                supportingText = {
                    Text(
                        if (note) "The URL is saved in the note."
                        else "Empty title uses the URL. With a title, the URL is saved in Notes.",
                    )
                },
                singleLine = true,
                enabled = !saving,
                modifier = Modifier.fillMaxWidth().testTag("web-save-title"),
            )
            Spacer(Modifier.height(12.dp))
            Text(if (note) "Folder / notebook" else "List", style = MaterialTheme.typography.titleMedium)
            OutlinedTextField(
                value = search,
                onValueChange = { search = it },
                label = { Text("Search") },
                singleLine = true,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 10.dp)
                    .testTag("web-save-search"),
            )
            if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // Shown only when loading finished without an error and with no rows.
            if (!loading && rows.isEmpty() && error == null) {
                Text("Create a writable list or notebook first, then try again.")
            }
            // Destinations fill the remaining space of the sheet.
            LazyColumn(Modifier.weight(1f).testTag("web-save-destinations")) {
                // An empty search matches every row, since contains("") is true. A selected row
                // that is filtered out stays selected and can still be saved.
                val filtered = rows.filter { it.label.contains(search, ignoreCase = true) }
                // Keying by id lets rows keep their identity as the filter changes.
                items(filtered, key = { it.id }) { item ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable { if (!saving) destination = item.id }
                            .semantics {
                                // The whole row carries the selection semantics because the radio
                                // button itself takes no clicks.
                                selected = destination == item.id
                                contentDescription = "${item.label}, selected ${destination == item.id}"
                            }
                            .padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // onClick is null so that the row's clickable is the only selection path,
                        // and it ignores taps while saving.
                        RadioButton(selected = destination == item.id, onClick = null, enabled = !saving)
                        Column(Modifier.padding(start = 8.dp)) {
                            Text(item.label)
                            Text(
                                item.account,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }
            }
        }
    }
}
