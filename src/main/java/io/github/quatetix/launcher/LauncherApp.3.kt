/*
 * Launcher UI state lives in Compose MutableState holders, and these helpers update it. The search
 * handlers hide the software keyboard and flip visibility flags. The folder helper asks
 * LauncherModel to build a folder, then closes the folder dialog and search and selects the new
 * folder. The backdrop draws either a scrim over the device wallpaper or a layered, theme-colored
 * background.
 */
package io.github.quatetix.launcher

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.dp

// Search dismissal and submission handlers, the folder creation helper, and the AuroraBackdrop canvas.
private fun dismissSearch(keyboard: SoftwareKeyboardController?, searchVisible: MutableState<Boolean>) {
    // A null keyboard controller only skips the hide; the visibility flag is still cleared.
    searchVisible.value = false
    keyboard?.hide()
}

private fun onSearchSubmit(
    keyboard: SoftwareKeyboardController?,
    query: MutableState<String>,
    folderDialogVisible: MutableState<Boolean>,
    submitted: String,
) {
    // Submitting keeps search visible, stores the text as the query and opens the folder dialog.
    query.value = submitted
    keyboard?.hide()
    folderDialogVisible.value = true
}

private fun createFolderFromApps(
    model: LauncherModel,
    currentIndex: MutableIntState,
    folderDialogVisible: MutableState<Boolean>,
    searchVisible: MutableState<Boolean>,
    selectedFolder: MutableState<String?>,
    apps: List<LaunchableApp>,
    activePanelPageId: String?,
    folderName: String,
): Boolean {
    // A null id from the model leaves dialog, search and selection untouched and makes this return
    // false.
    val folderId = model.addAppsToFolder(apps, activePanelPageId, folderName, currentIndex.intValue)
    folderId?.let {
        folderDialogVisible.value = false
        searchVisible.value = false
        selectedFolder.value = it
    }
    return folderId != null
}

@Composable
private fun AuroraBackdrop(dark: Boolean, deviceWallpaper: Boolean) {
    val colors = MaterialTheme.colorScheme
    Canvas(Modifier.fillMaxSize()) {
        // With the device wallpaper, the scrim fades from 68% black at the top to 38% at the
        // bottom, and return@Canvas skips every themed layer below.
        if (deviceWallpaper) {
            drawRect(
                brush = Brush.verticalGradient(
                    listOf(
                        Color.Black.copy(alpha = 0.68f),
                        Color.Black.copy(alpha = 0.38f),
                    ),
                ),
            )
            return@Canvas
        }
        drawRect(colors.background)
        // The glow centers at 90% width and 20% height with a radius of 55% height, and it is
        // stronger in dark mode.
        drawRect(
            brush = Brush.radialGradient(
                listOf(colors.primary.copy(alpha = if (dark) 0.22f else 0.12f), Color.Transparent),
                center = Offset(size.width * 0.9f, size.height * 0.2f),
                radius = size.height * 0.55f,
            ),
        )
        drawRect(
            brush = Brush.radialGradient(
                listOf(Color(0xFF69C8D0).copy(alpha = if (dark) 0.13f else 0.1f), Color.Transparent),
                center = Offset(0f, size.height * 0.7f),
                radius = size.height * 0.4f,
            ),
        )
        repeat(6) { index ->
            val y = size.height * (0.28f + index * 0.025f)
            val path = Path().apply {
                // The curve starts at -40% width and ends at 140% width, so it runs past both
                // edges.
                moveTo(-size.width * 0.4f, y)
                cubicTo(
                    size.width * 0.6f, size.height * 0.04f,
                    size.width * 0.1f, size.height * 0.65f,
                    size.width * 1.4f, size.height * (0.48f + index * 0.03f),
                )
            }
            drawPath(
                path = path,
                color = colors.primary.copy(alpha = if (dark) 0.08f else 0.06f),
                style = Stroke(width = 1.5.dp.toPx()),
            )
        }
    }
}
