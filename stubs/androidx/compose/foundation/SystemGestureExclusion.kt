// Stand-in for Compose foundation's Android-only Modifier.systemGestureExclusion(): while the element is
// placed, its bounds are in the hosting view's (LocalView's) system gesture exclusion rects, so the
// system's edge gestures leave that area to the app.
@file:JvmName("SystemGestureExclusionStub")

package androidx.compose.foundation

import android.view.View
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.node.CompositionLocalConsumerModifierNode
import androidx.compose.ui.node.GlobalPositionAwareModifierNode
import androidx.compose.ui.node.ModifierNodeElement
import androidx.compose.ui.node.currentValueOf
import androidx.compose.ui.platform.LocalView
import kotlin.math.roundToInt

fun Modifier.systemGestureExclusion(): Modifier = this then ExclusionElement

private object ExclusionElement : ModifierNodeElement<ExclusionNode>() {
    override fun create() = ExclusionNode()
    override fun update(node: ExclusionNode) = Unit
    override fun equals(other: Any?) = other === this
    override fun hashCode() = javaClass.hashCode()
}

private class ExclusionNode : Modifier.Node(), GlobalPositionAwareModifierNode, CompositionLocalConsumerModifierNode {
    private var view: View? = null
    private var rect: android.graphics.Rect? = null

    override fun onGloballyPositioned(coordinates: LayoutCoordinates) {
        val bounds = coordinates.boundsInRoot()
        val next = android.graphics.Rect(
            bounds.left.roundToInt(), bounds.top.roundToInt(), bounds.right.roundToInt(), bounds.bottom.roundToInt(),
        )
        val host = currentValueOf(LocalView)
        replace(host, next)
        view = host
    }

    override fun onDetach() {
        view?.let { replace(it, null) }
        view = null
    }

    /** Swaps this node's rect in the view's list, leaving other nodes' rects alone. */
    private fun replace(host: View, next: android.graphics.Rect?) {
        val old = rect
        val rects = host.systemGestureExclusionRects.toMutableList()
        if (old != null) rects.remove(old)
        if (next != null) rects.add(next)
        host.systemGestureExclusionRects = rects
        rect = next
    }
}
