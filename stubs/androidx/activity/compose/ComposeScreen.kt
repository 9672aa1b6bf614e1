// Stand-in for androidx.activity.compose.setContent, an Android-only library no registry here serves.
// There is no real screen on this host, so the content goes into a screen stand-in: an off-screen Compose
// scene (ImageComposeScene) the size of the activity's display, its coroutines on the Android main
// looper, drawn again on the looper whenever something changed (at most one frame per 16 ms of looper
// time). It provides LocalContext (the activity), LocalView (the activity's content view, where
// AndroidView views attach and drag events arrive), LocalConfiguration, the system theme from its night
// mode, Android's touch timings and the activity's Back dispatcher. `activity.composeScreen` is the
// handle tests and the start example use to draw a frame, find nodes, touch the screen and save a PNG.
package androidx.activity.compose

import android.content.Context
import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.LocalSystemTheme
import androidx.compose.ui.SystemTheme
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerButtons
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.navigationevent.compose.LocalNavigationEventDispatcherOwner
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image

/** Composes [content] as the activity's whole screen; a second call replaces the content. */
fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    val current = screen
    if (current != null) current.setContent(content) else screen = ComposeScreen(this, content)
}

/** The screen stand-in that [setContent] made for this activity. */
val ComponentActivity.composeScreen: ComposeScreen
    get() = checkNotNull(screen) { "setContent was not called on $this" }

class ComposeScreen internal constructor(private val activity: ComponentActivity, content: @Composable () -> Unit) {
    /** The activity's content view: LocalView, parent of AndroidView views, receiver of drag events. */
    val view: ViewGroup = ComposeHostView(activity).also { activity.setContentView(it) }
    val width: Int = activity.resources.displayMetrics.widthPixels
    val height: Int = activity.resources.displayMetrics.heightPixels
    internal var configuration by mutableStateOf(Configuration(activity.resources.configuration))
    private val touch = AndroidTouchConfiguration(android.view.ViewConfiguration.get(activity))
    val scene = ImageComposeScene(
        width,
        height,
        Density(activity.resources.displayMetrics.density, configuration.fontScale),
        Dispatchers.Main,
        provided(content),
    )

    private val handler = Handler(Looper.getMainLooper())
    private val frameQueued = AtomicBoolean(false)
    private val frameTask = Runnable { frame() }
    @Volatile private var lastFrame = -FRAME_MILLIS
    private var closed = false
    // Any state written outside composition (effects, callbacks, models) asks for a new frame.
    private val writes = Snapshot.registerGlobalWriteObserver { scheduleFrame() }
    private var pressed = false

    init {
        scheduleFrame()
    }

    @Suppress("DEPRECATION")
    @OptIn(InternalComposeUiApi::class)
    private fun provided(content: @Composable () -> Unit): @Composable () -> Unit = {
        CompositionLocalProvider(
            LocalContext provides activity,
            LocalView provides view,
            LocalConfiguration provides configuration,
            // isSystemInDarkTheme() reads this, as Android's reads the configuration's night bits.
            LocalSystemTheme provides
                if (configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES) SystemTheme.Dark else SystemTheme.Light,
            LocalLayoutDirection provides
                if (configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL) LayoutDirection.Rtl else LayoutDirection.Ltr,
            LocalViewConfiguration provides touch,
            LocalNavigationEventDispatcherOwner provides activity,
            content = content,
        )
    }

    internal fun setContent(content: @Composable () -> Unit) {
        scene.setContent(provided(content))
        scheduleFrame()
    }

    private fun scheduleFrame() {
        if (!closed && frameQueued.compareAndSet(false, true)) {
            handler.postDelayed(frameTask, (lastFrame + FRAME_MILLIS - SystemClock.uptimeMillis()).coerceAtLeast(0))
        }
    }

    private fun frame() {
        frameQueued.set(false)
        if (closed) return
        render()
        // Animations and pending effects keep asking for frames until they settle.
        if (scene.hasInvalidations()) scheduleFrame()
    }

    /** Draws a frame now, at the looper's clock, with every state change applied. */
    fun render(): Image {
        Snapshot.sendApplyNotifications()
        lastFrame = SystemClock.uptimeMillis()
        return scene.render(lastFrame * 1_000_000)
    }

    /** Every semantics node on screen, dialogs and sheets included, unmerged. */
    fun nodes(): List<SemanticsNode> {
        val all = ArrayList<SemanticsNode>()
        fun walk(node: SemanticsNode) {
            all += node
            node.children.forEach(::walk)
        }
        scene.semanticsOwners.forEach { walk(it.unmergedRootSemanticsNode) }
        return all
    }

    /** Bounds in screen pixels of the first node with this test tag, or null. */
    fun bounds(tag: String): Rect? =
        nodes().firstOrNull { it.config.getOrNull(SemanticsProperties.TestTag) == tag }?.boundsInRoot

    /** Bounds of the first node whose text or content description is exactly [text], or null. */
    fun boundsOfText(text: String): Rect? = nodes().firstOrNull { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } ||
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().any { it == text }
    }?.boundsInRoot

    fun press(x: Float, y: Float) = pointer(PointerEventType.Press, x, y, true)

    fun move(x: Float, y: Float) = pointer(PointerEventType.Move, x, y, pressed)

    fun release(x: Float, y: Float) = pointer(PointerEventType.Release, x, y, false)

    fun tap(x: Float, y: Float) {
        press(x, y)
        release(x, y)
    }

    /** Holds past the long-press timeout; [idle] must move the looper's clock on by the given millis. */
    fun longPress(x: Float, y: Float, idle: (Long) -> Unit) {
        press(x, y)
        idle(touch.longPressTimeoutMillis + 100)
        release(x, y)
    }

    private fun pointer(type: PointerEventType, x: Float, y: Float, down: Boolean) {
        if (scene.hasInvalidations()) render()
        pressed = down
        scene.sendPointerEvent(
            type,
            Offset(x, y),
            timeMillis = SystemClock.uptimeMillis(),
            type = PointerType.Touch,
            buttons = PointerButtons(isPrimaryPressed = down),
        )
        scheduleFrame()
    }

    /** Draws a frame and writes it to [file] as PNG. */
    fun savePng(file: File) {
        val png = checkNotNull(render().encodeToData(EncodedImageFormat.PNG)) { "frame could not be encoded" }
        file.absoluteFile.parentFile?.mkdirs()
        file.writeBytes(png.bytes)
    }

    internal fun close() {
        closed = true
        handler.removeCallbacks(frameTask)
        writes.dispose()
        scene.close()
    }

    private companion object {
        const val FRAME_MILLIS = 16L
    }
}

/** Android's touch timings and slop for the gestures in the scene. */
private class AndroidTouchConfiguration(
    private val platform: android.view.ViewConfiguration,
) : androidx.compose.ui.platform.ViewConfiguration {
    override val longPressTimeoutMillis get() = android.view.ViewConfiguration.getLongPressTimeout().toLong()
    override val doubleTapTimeoutMillis get() = android.view.ViewConfiguration.getDoubleTapTimeout().toLong()
    override val doubleTapMinTimeMillis get() = 40L
    override val touchSlop get() = platform.scaledTouchSlop.toFloat()
    override val maximumFlingVelocity get() = platform.scaledMaximumFlingVelocity.toFloat()
}

/**
 * The activity's content view. AndroidView views are its children, each laid out at the bounds its
 * composable was placed at.
 */
internal class ComposeHostView(context: Context) : ViewGroup(context) {
    private val frames = HashMap<View, android.graphics.Rect>()

    fun place(child: View, frame: android.graphics.Rect) {
        frames[child] = frame
        child.measure(exactly(frame.width()), exactly(frame.height()))
        child.layout(frame.left, frame.top, frame.right, frame.bottom)
    }

    override fun onViewRemoved(child: View) {
        super.onViewRemoved(child)
        frames.remove(child)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(
            getDefaultSize(suggestedMinimumWidth, widthMeasureSpec),
            getDefaultSize(suggestedMinimumHeight, heightMeasureSpec),
        )
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            val frame = frames[child] ?: continue
            child.measure(exactly(frame.width()), exactly(frame.height()))
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            val frame = frames[child] ?: continue
            child.layout(frame.left, frame.top, frame.right, frame.bottom)
        }
    }

    private fun exactly(size: Int) = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY)
}
