package io.github.quatetix.launcher

import androidx.compose.runtime.DisposableEffectResult

/** Drops the recorded folder areas once the sheet leaves composition. */
internal class ClearFolderAreas(private val drag: HomeDrag) : DisposableEffectResult {
    /**
     * Clearing both areas stops drops from matching a sheet no longer on screen.
     */
    override fun dispose() {
        drag.folderArea = null
        drag.folderGridArea = null
    }
}
