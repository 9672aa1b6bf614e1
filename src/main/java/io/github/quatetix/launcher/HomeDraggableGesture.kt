package io.github.quatetix.launcher

import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitLongPressOrCancellation
import androidx.compose.foundation.gestures.awaitTouchSlopOrCancellation
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/**
 * Home-screen press handling for a single item.
 *
 *  – a tap (released pointer nobody consumed) runs `click`;
 *  – a long press gives haptic feedback and runs `hold`, if set;
 *  – moving past touch slop after the long press starts the drag;
 *  – a long press without movement opens the menu when there is no `hold` action.
 */
internal fun homeDraggableGesture(
    view: View,
    drag: HomeDrag,
    key: String,
    label: String,
    icon: ImageBitmap?,
    hold: State<(() -> Unit)?>,
    menu: State<() -> Unit>,
    click: State<() -> Unit>,
): suspend AwaitPointerEventScope.() -> Unit = gesture@{
    // The first down is taken even if a child already consumed it, so the item still reacts when
    // pressed over another handler.
    val down = awaitFirstDown(requireUnconsumed = false)
    down.consume()
    val held = awaitLongPressOrCancellation(down.id)
    if (held == null) {
        // Only an up that nobody claimed counts as a tap.
        val changes = currentEvent.changes
        if (changes.any { !it.pressed && !it.isConsumed }) {
            currentEvent.changes.forEach { it.consume() }
            click.value()
        }
        return@gesture
    }
    held.consume()
    view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
    // Read at press time, so a hold action set after composition still applies.
    hold.value?.invoke()
    // Moves before the slop is crossed are consumed so nothing else scrolls while deciding between
    // drag and menu.
    val moved = awaitTouchSlopOrCancellation(held.id) { change, _ -> change.consume() }
    when {
        moved != null -> drag.start(view, key, label, icon)
        // With a hold action set, a still long press ends here without opening the menu.
        hold.value == null -> menu.value()
    }
}
