package io.github.quatetix.launcher

import android.os.Looper
import androidx.activity.compose.ComposeScreen
import androidx.activity.compose.composeScreen
import androidx.compose.ui.geometry.Rect
import java.time.Duration
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf

/** Moves the looper's clock on so effects run and the next frame is drawn. */
fun idleFor(millis: Long = 50) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
}

/** A started launcher: the activity, its model and its screen, and the host's controller when [start] made it. */
class Launcher(val activity: MainActivity, val controller: ActivityController<MainActivity>? = null) {
    val model = SampleDevice.model(activity)
    val screen: ComposeScreen get() = activity.composeScreen

    fun settle() {
        SampleDevice.settle({ !model.state.value.loading })
        idleFor(100)
        screen.render()
    }

    fun shows(text: String) = run { idleFor(); screen.boundsOfText(text) != null }
    fun showsTag(tag: String) = run { idleFor(); screen.bounds(tag) != null }

    private fun at(text: String): Rect = checkNotNull(screen.boundsOfText(text)) { "\"$text\" is not on screen" }
    private fun atTag(tag: String): Rect = checkNotNull(screen.bounds(tag)) { "tag $tag is not on screen" }

    fun tap(bounds: Rect) {
        screen.tap(bounds.center.x, bounds.center.y)
        idleFor(400)
    }

    fun hold(bounds: Rect) {
        screen.longPress(bounds.center.x, bounds.center.y) { idleFor(it) }
        idleFor(400)
    }

    fun tap(text: String) = tap(at(text))
    fun tapTag(tag: String) = tap(atTag(tag))
    fun hold(text: String) = hold(at(text))
    fun holdTag(tag: String) = hold(atTag(tag))

    fun back() {
        @Suppress("DEPRECATION")
        activity.onBackPressed()
        idleFor(400)
    }

    companion object {
        /** Installs the sample apps, starts Home and waits until apps are loaded. */
        fun start(apps: List<Pair<String, String>> = SampleDevice.apps): Launcher {
            val context = org.robolectric.RuntimeEnvironment.getApplication()
            apps.forEach { (packageName, label) -> SampleDevice.install(context, packageName, label) }
            val controller = SampleDevice.startHome()
            return Launcher(controller.get(), controller).also { it.settle() }
        }
    }
}
