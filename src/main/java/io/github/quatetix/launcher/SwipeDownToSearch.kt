/*
 * Builds a pointer loop that opens search after a mostly downward drag that starts outside the
 * registered native areas. It waits for the first down and checks the gate and the hit areas. It
 * then follows that pointer in the Initial pass until the pointer lifts, its change is consumed or
 * the swipe is rejected. Search opens at most once per gesture.
 */
package io.github.quatetix.launcher

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import kotlin.math.abs

// Opens search on a mostly downward drag that starts outside the native widget areas.
internal fun swipeDownToSearch(
    nativeTargetAreas: Map<String, Rect>,
    openSearchDistancePx: Float,
    canOpenSearch: State<Boolean>,
    screenOriginInRoot: Array<Offset>,
    openSearch: State<() -> Unit>,
): suspend AwaitPointerEventScope.() -> Unit = detect@{
    val down = awaitFirstDown(requireUnconsumed = false)
    if (!canOpenSearch.value) return@detect

    // The down position is local to this node. Adding the stored origin gives the root position,
    // and that is what the native areas are tested against.
    val rootDownPosition = down.position + screenOriginInRoot[0]
    if (nativeTargetAreas.values.any { it.contains(rootDownPosition) }) return@detect
    var drag: Offset = Offset.Zero
    var opened = false
    var verticalSwipe = false

    while (true) {
        val event = awaitPointerEvent(PointerEventPass.Initial)
        val change = event.changes.firstOrNull { it.id == down.id } ?: return@detect
        if (change.isConsumed) return@detect
        if (!change.pressed) {
            // Only a recognised swipe consumes the release, so later handlers see it as already
            // used.
            if (verticalSwipe) {
                change.consume()
            }
            return@detect
        }

        if (!verticalSwipe) {
            if (!canOpenSearch.value) return@detect
            drag = change.position - down.position
            if (drag.getDistance() > viewConfiguration.touchSlop) {
                // The drag must point down and be no wider than 1.25 times its drop. A drag of
                // (20, 30) passes and (40, 30) is rejected.
                val isIntentionalDownSwipe =
                    drag.y > 0f &&
                        abs(drag.x) <= drag.y * 1.25f
                if (!isIntentionalDownSwipe) return@detect
                verticalSwipe = true
            } else {
                continue
            }
        } else if (!opened && !canOpenSearch.value) {
            return@detect
        }

        change.consume()
        drag = change.position - down.position
        val verticalDistance =
            drag.y - viewConfiguration.touchSlop
        if (!opened &&
            canOpenSearch.value &&
            verticalDistance >= openSearchDistancePx
        ) {
            openSearch.value.invoke()
            opened = true
        }
    }
}
