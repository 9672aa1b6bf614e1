package io.github.quatetix.launcher

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.material3.Text
import androidx.compose.ui.unit.dp

/**
 * Draws one library folder as a 2x2 grid of apps; expanded holds the name of the folder currently
 * opened, or null when none is.
 */
internal class LibraryGroupGrid(
    private val apps: List<AppEntry>,
    private val name: String,
    private val onLaunch: (AppEntry) -> Unit,
    private val onMenu: (AppEntry) -> Unit,
    private val drag: HomeDrag,
    private val expanded: MutableState<String?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(Modifier.padding(8.dp)) {
            // 2x2 cells: the first three show apps, the fourth an overflow tile when there are more
            for (row in 0 until 2) {
                Row(Modifier.fillMaxWidth()) {
                    for (column in 0 until 2) {
                        // Cell index runs 0..3 in reading order, e.g. row 1, column 0 gives 2.
                        val index = row * 2 + column
                        Box(Modifier.weight(1f).height(76.dp), contentAlignment = Alignment.Center) {
                            // Cells 0 to 2 show apps; with fewer than three apps the remaining
                            // cells stay empty boxes.
                            if (index < 3) {
                                apps.getOrNull(index)?.let { app ->
                                    AppTile(
                                        app, Modifier.fillMaxSize(),
                                        onLaunch,
                                        remember(onMenu) {
                                            CollapseThenMenu(onMenu, expanded)
                                        },
                                        false,
                                        drag,
                                    )
                                }
                            } else if (apps.size > 3) {
                                Surface(
                                    onClick = remember(name) {
                                        GroupToggle(name, expanded)
                                    },
                                    modifier = Modifier.size(LauncherIconSize)
                                        .semantics(properties = remember(name) {
                                            { contentDescription = "Show all $name apps" }
                                        }),
                                    shape = LauncherIconShape,
                                    color = MaterialTheme.colorScheme.surfaceVariant,
                                    content = { Box(contentAlignment = Alignment.Center) { Text("+${apps.size - 3}") } },
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
