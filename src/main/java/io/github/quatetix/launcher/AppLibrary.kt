/*
 * Builds the launcher's app library screen: a search bar that only forwards taps to onSearch, a
 * two-column grid of category groups, and a bottom sheet listing one category's apps.
 * libraryCategory maps an app's declared category and package name to a group name, and
 * libraryGroups buckets entries by their stored category into a map sorted by name. AppLibrary
 * regroups state.apps, gives each group item the groups plus one shared selection holder, and
 * shows the sheet whenever that holder names a category. Launching from the sheet clears the
 * selection before calling onLaunch.
 */
package io.github.quatetix.launcher

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.SortedMap

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun AppLibrary(
    state: LauncherState,
    drag: HomeDrag,
    onSearch: () -> Unit,
    onLaunch: (AppEntry) -> Unit,
    onMenu: (AppEntry) -> Unit,
) {
    val apps = state.apps
    // Regrouping reruns only when apps changes by equality, not on every recomposition.
    val categories = remember(apps) { libraryGroups(state.apps) }
    // Null means no sheet is shown. This is not keyed on apps, so a selection outlives list
    // updates. The group tiles open a sheet through the holder.
    val expanded = remember { mutableStateOf<String?>(null) }
    // This delegates to the same holder the group items receive, so writes from either side update
    // one state.
    var selectedCategory by expanded
    Column(
        modifier = Modifier.fillMaxSize().testTag("app-library"),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // The bar holds no text field; the whole surface is a button that hands off to onSearch.
        Surface(
            onClick = onSearch,
            modifier = Modifier.fillMaxWidth().height(52.dp).testTag("library-search"),
            shape = RoundedCornerShape(24.dp),
            color = MaterialTheme.colorScheme.surface.copy(alpha = 0.95f),
        ) {
            Box(
                modifier = Modifier.padding(horizontal = 20.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                Text("Search apps")
            }
        }
        // The weight makes the grid take the height left below the 52dp bar and 16dp gap, so it
        // scrolls instead of overflowing.
        LazyVerticalGrid(
            columns = GridCells.Fixed(2),
            modifier = Modifier.weight(1f).testTag("library-groups"),
            contentPadding = PaddingValues(bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Keying by category name lets each group's item state follow its name, not its
            // position, when groups appear or vanish.
            val categoryEntries = categories.entries.toList()
            items(
                categoryEntries.size,
                key = { categoryEntries[it].key },
            ) { index ->
                with(AppLibraryGroupItem(categoryEntries, expanded, onLaunch, onMenu, drag)) { invoke(index) }
            }
        }
    }
    // The sheet shows only while a category is selected, and dismissing it resets the selection to
    // null.
    selectedCategory?.let { category ->
        ModalBottomSheet(
            onDismissRequest = { selectedCategory = null },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        ) {
            Column(
                modifier = Modifier
                    .padding(horizontal = 20.dp, vertical = 16.dp)
                    .testTag("library-category:$category"),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Text(
                    text = category,
                    style = MaterialTheme.typography.headlineMedium,
                    fontWeight = FontWeight.Bold,
                )
                // Adaptive columns fit as many 80dp cells as the width allows, so a 360dp sheet
                // minus 40dp padding gives 4 columns. The height cap makes longer lists scroll
                // inside the sheet.
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(80.dp),
                    modifier = Modifier.heightIn(max = 460.dp),
                    contentPadding = PaddingValues(bottom = 20.dp),
                ) {
                    // A selected category missing after the app list changes yields an empty grid
                    // under its title rather than an error.
                    val apps = categories[category].orEmpty()
                    // App ids must be unique within a category, since Compose rejects duplicate
                    // keys in a lazy grid.
                    items(
                        apps,
                        key = { it.id },
                    ) { app ->
                        AppTile(
                            app = app,
                            modifier = Modifier.fillMaxWidth(),
                            drag = drag,
                            onLaunch = {
                                selectedCategory = null
                                onLaunch(it)
                            },
                            onMenu = onMenu,
                        )
                    }
                }
            }
        }
    }
}

// Well-known packages take precedence over the category the app declares.
fun libraryCategory(category: Int, packageName: String): String = when {
    // The when branches are checked top-down, so a package match wins over the declared category.
    // A game published as com.google.android.dialer still lands in Communication.
    packageName.startsWith("io.github.quatetix.") -> "Aurora"
    packageName in setOf("com.android.dialer", "com.google.android.dialer", "com.android.contacts", "com.android.messaging", "com.google.android.apps.messaging") -> "Communication"
    packageName in setOf("com.android.calendar", "com.google.android.calendar") -> "Productivity"
    packageName in setOf("com.android.settings", "com.android.documentsui", "com.google.android.documentsui", "com.android.calculator2", "com.google.android.calculator") -> "Utilities"
    // Any declared category not matched below, such as an undefined one, falls through to Other.
    category == android.content.pm.ApplicationInfo.CATEGORY_GAME -> "Games"
    category == android.content.pm.ApplicationInfo.CATEGORY_AUDIO || category == android.content.pm.ApplicationInfo.CATEGORY_VIDEO -> "Entertainment"
    category == android.content.pm.ApplicationInfo.CATEGORY_IMAGE -> "Creativity"
    category == android.content.pm.ApplicationInfo.CATEGORY_SOCIAL -> "Communication"
    category == android.content.pm.ApplicationInfo.CATEGORY_NEWS -> "News"
    category == android.content.pm.ApplicationInfo.CATEGORY_MAPS -> "Travel"
    category == android.content.pm.ApplicationInfo.CATEGORY_PRODUCTIVITY -> "Productivity"
    category == android.content.pm.ApplicationInfo.CATEGORY_ACCESSIBILITY -> "Utilities"
    else -> "Other"
}

fun libraryGroups(apps: List<AppEntry>): SortedMap<String, List<AppEntry>> {
    // groupBy keeps the input order inside each list, and String keys sort case-sensitively, so
    // Aurora, Communication and Games come before News and Other.
    return apps.groupBy { it.category }
        .toSortedMap()
}
