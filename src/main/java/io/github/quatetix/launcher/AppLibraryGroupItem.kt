/*
 * Draws one category tile of the library grid: a rounded surface holding a LibraryGroupGrid of
 * that category's apps, with the category name beneath it. Clicking the surface runs GroupToggle,
 * which switches the shared expanded state between this category's name and null, so it holds at
 * most one name at a time. The same expanded state, launch and menu callbacks and drag are passed
 * down to LibraryGroupGrid.
 */
package io.github.quatetix.launcher

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// One category tile of the library grid, with the category name below it.
internal class AppLibraryGroupItem(
    private val items: List<Map.Entry<String, List<AppEntry>>>,
    private val expanded: MutableState<String?>,
    private val onLaunch: (AppEntry) -> Unit,
    private val onMenu: (AppEntry) -> Unit,
    private val drag: HomeDrag,
) {
    @Composable
    operator fun LazyGridItemScope.invoke(index: Int) {
        // Destructures the map entry into its key, the category name, and its value, that
        // category's apps; the index must be within items.
        val (category, entries) = items[index]
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The toggle is remembered per category, so it is rebuilt only when the name changes;
            // the test tag carries the name, for example "library-group:Games".
            Surface(
                onClick = remember(category) { GroupToggle(category, expanded) },
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("library-group:$category"),
                shape = RoundedCornerShape(28.dp),
                color = MaterialTheme.colorScheme.surface.copy(alpha = 0.9f),
            ) {
                // A new LibraryGroupGrid is built on each recomposition and invoked at once with
                // no arguments.
                LibraryGroupGrid(
                    entries,
                    category,
                    onLaunch,
                    onMenu,
                    drag,
                    expanded,
                )()
            }
            Text(
                category,
                modifier = Modifier.padding(top = 8.dp),
                fontWeight = FontWeight.Medium,
            )
        }
    }
}

/** Opens the named group's sheet, or closes it when that group's sheet is the one open. */
internal class GroupToggle(
    private val name: String,
    private val expanded: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // With "Games" open, clicking Games stores null, while clicking Tools stores "Tools"; when
        // nothing is open, clicking Games stores "Games".
        expanded.value = if (expanded.value == name) null else name
    }
}
