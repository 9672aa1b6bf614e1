/*
 * A pointer handler that turns on the shared editing flag when a long press is detected.
 */
package io.github.quatetix.launcher

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class LongPressToEdit(
    private val editing: MutableState<Boolean>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Only onLongPress is handled, so plain taps pass without effect. The flag is only ever
        // set to true here.
        detectTapGestures(
            onLongPress = {
                editing.value = true
            },
        )
    }
}
