package io.github.quatetix.launcher

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

/**
 * Returned from a disposable effect so leaving composition clears the view's drag listener.
 */
class ClearDragListener(private val view: View) : DisposableEffectResult {
    override fun dispose() {
        view.setOnDragListener(null)
    }
}
