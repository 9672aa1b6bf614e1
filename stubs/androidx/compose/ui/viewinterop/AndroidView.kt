// Stand-in for Compose UI's Android-only AndroidView. The view is made once by factory with the
// context, `update` runs on each recomposition and whenever state it read changes, and while composed
// the view sits in the activity's content view (LocalView), measured with the composable's
// constraints, laid out at the composable's bounds, drawn into the Compose frame (again whenever the
// view invalidates) and fed the touches that land on it. On dispose it is taken out again.
@file:JvmName("AndroidViewStub")

package androidx.compose.ui.viewinterop

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import androidx.activity.compose.ComposeHostView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateObserver
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.changedToDown
import androidx.compose.ui.input.pointer.changedToUp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Constraints
import kotlin.math.roundToInt

@Composable
fun <T : View> AndroidView(
    factory: (Context) -> T,
    modifier: Modifier = Modifier,
    update: (T) -> Unit = {},
) {
    val context = LocalContext.current
    val host = LocalView.current as ViewGroup
    val view = remember { factory(context) }
    // Bumped when the view asks for a new layout or a redraw, so Compose measures or draws again.
    val changes = remember { mutableIntStateOf(0) }
    val holder = remember { InteropHolder(context).also { it.onChange = { changes.intValue++ } } }
    DisposableEffect(host, holder, view) {
        (view.parent as? ViewGroup)?.removeView(view)
        holder.addView(view)
        host.addView(holder)
        holder.updates.start()
        onDispose {
            holder.updates.stop()
            holder.updates.clear()
            host.removeView(holder)
            holder.removeView(view)
        }
    }
    // update runs after each recomposition and again whenever state it read changes.
    SideEffect {
        holder.update = { update(view) }
        holder.runUpdate()
    }
    Layout(
        modifier = modifier
            .onGloballyPositioned { coordinates ->
                val position = coordinates.positionInRoot()
                val left = position.x.roundToInt()
                val top = position.y.roundToInt()
                val frame = android.graphics.Rect(
                    left, top, left + coordinates.size.width, top + coordinates.size.height,
                )
                if (host is ComposeHostView) {
                    host.place(holder, frame)
                } else {
                    holder.measure(exactly(frame.width()), exactly(frame.height()))
                    holder.layout(frame.left, frame.top, frame.right, frame.bottom)
                }
            }
            .drawBehind {
                changes.intValue
                if (holder.width > 0 && holder.height > 0) {
                    // Compose's AndroidView draws the view straight into the frame's canvas, but
                    // this stub renders the holder into a new ARGB_8888 bitmap on every draw pass
                    // and copies that bitmap into the frame.
                    val bitmap = android.graphics.Bitmap.createBitmap(
                        holder.width, holder.height, android.graphics.Bitmap.Config.ARGB_8888,
                    )
                    holder.drawTo(android.graphics.Canvas(bitmap))
                    drawImage(bitmap.asImageBitmap())
                    bitmap.recycle()
                }
            }
            .pointerInput(holder) {
                // Touches on the composable go to the view as MotionEvents in its own coordinates;
                // Compose's handling of them is left as it is.
                awaitPointerEventScope {
                    var downTime = 0L
                    while (true) {
                        // Only the first pointer of each event reaches the view, as a
                        // single-pointer MotionEvent, unlike Compose's AndroidView, which passes
                        // every pointer of the change in one MotionEvent.
                        val change = awaitPointerEvent().changes.first()
                        val action = when {
                            change.changedToDown() -> MotionEvent.ACTION_DOWN.also { downTime = change.uptimeMillis }
                            change.changedToUp() -> MotionEvent.ACTION_UP
                            change.pressed -> MotionEvent.ACTION_MOVE
                            else -> continue
                        }
                        val motion = MotionEvent.obtain(
                            downTime, change.uptimeMillis, action, change.position.x, change.position.y, 0,
                        )
                        holder.dispatchTouchEvent(motion)
                        motion.recycle()
                    }
                }
            },
    ) { _, constraints ->
        changes.intValue
        holder.measure(
            spec(constraints.minWidth, constraints.maxWidth),
            spec(constraints.minHeight, constraints.maxHeight),
        )
        layout(
            holder.measuredWidth.coerceIn(constraints.minWidth, constraints.maxWidth),
            holder.measuredHeight.coerceIn(constraints.minHeight, constraints.maxHeight),
        ) {}
    }
}

private fun exactly(size: Int) = View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY)

/**
 * Compose's AndroidView reads the view's layout params here, so a MATCH_PARENT view gets EXACTLY
 * max under bounded constraints. This stub ignores layout params and gives AT_MOST max whenever
 * min and max differ.
 */
private fun spec(min: Int, max: Int) = when {
    min == max -> exactly(max)
    max == Constraints.Infinity -> View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
    else -> View.MeasureSpec.makeMeasureSpec(max, View.MeasureSpec.AT_MOST)
}

/** Holds the one view, passes measuring straight to it and reports its invalidations. */
private class InteropHolder(context: Context) : ViewGroup(context) {
    var onChange: (() -> Unit)? = null
    private var busy = false
    var update: () -> Unit = {}
    private val main = Handler(Looper.getMainLooper())
    val updates = SnapshotStateObserver { command ->
        if (Looper.myLooper() == Looper.getMainLooper()) command() else main.post(command)
    }

    fun runUpdate(): Unit = updates.observeReads(this, { holder: InteropHolder -> holder.runUpdate() }) { update() }

    fun drawTo(canvas: android.graphics.Canvas) = quietly { draw(canvas) }

    private inline fun quietly(block: () -> Unit) {
        busy = true
        try {
            block()
        } finally {
            busy = false
        }
    }

    private fun changed() {
        if (!busy) onChange?.invoke()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) = quietly {
        val child = if (childCount > 0) getChildAt(0) else null
        child?.measure(widthMeasureSpec, heightMeasureSpec)
        setMeasuredDimension(
            resolveSize(child?.measuredWidth ?: 0, widthMeasureSpec),
            resolveSize(child?.measuredHeight ?: 0, heightMeasureSpec),
        )
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) = quietly {
        if (childCount > 0) getChildAt(0).layout(0, 0, r - l, b - t)
    }

    override fun requestLayout() {
        super.requestLayout()
        changed()
    }

    @Deprecated("Overrides the software-drawing invalidation path")
    override fun invalidateChildInParent(location: IntArray?, dirty: android.graphics.Rect?): ViewParent? {
        changed()
        @Suppress("DEPRECATION")
        return super.invalidateChildInParent(location, dirty)
    }

    override fun onDescendantInvalidated(child: View, target: View) {
        changed()
        super.onDescendantInvalidated(child, target)
    }
}
