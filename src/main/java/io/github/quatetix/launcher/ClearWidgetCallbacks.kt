package io.github.quatetix.launcher

import android.appwidget.AppWidgetHostView
import androidx.compose.runtime.DisposableEffectResult

class ClearWidgetCallbacks(
    private val view: AppWidgetHostView,
) : DisposableEffectResult {
    /**
     * Clears both callbacks so the widget view no longer reaches into a disposed composition.
     */
    override fun dispose() {
        (view as? LauncherWidgetView)?.setOnHeld(null)
        (view as? LauncherWidgetView)?.setOnDrag(null)
    }
}
