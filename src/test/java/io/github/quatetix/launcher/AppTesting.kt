/*
 * Shared test helpers come in three parts. The first is a Robolectric shadow of LauncherApps that
 * records starts and App info requests and can be made to fail. The second is id and component
 * builders that follow the model's naming, and the third is Launcher extensions that act on
 * Compose semantics nodes. The text helpers find a node by test tag, walk its subtree breadth
 * first, and call the semantics action directly before idling. The failure switches live in the
 * companion object, so every shadow instance sees the same settings.
 */
package io.github.quatetix.launcher

import android.content.ComponentName
import android.content.pm.LauncherActivityInfo
import android.content.pm.LauncherApps
import android.graphics.Rect
import android.os.Bundle
import android.os.UserHandle
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.google.common.collect.Multimap
import java.util.concurrent.CountDownLatch
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.Color
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLauncherApps
import org.robolectric.util.ReflectionHelpers

/** The host's LauncherApps: records activity starts and can fail a load, a profile or a start. */
@Implements(LauncherApps::class)
class RecordingLauncherApps : ShadowLauncherApps() {
    val started = mutableListOf<ComponentName>()
    val details = mutableListOf<ComponentName>()

    @Implementation
    protected fun startMainActivity(component: ComponentName, user: UserHandle, bounds: Rect?, options: Bundle?) {
        // A package in failing makes the start throw SecurityException, which lets tests drive a
        // failed launch. Otherwise the component is recorded.
        if (component.packageName in failing) throw SecurityException("Activity not found")
        started += component
    }

    @Implementation
    override fun startAppDetailsActivity(component: ComponentName, user: UserHandle, bounds: Rect?, options: Bundle?) {
        details += component
    }

    @Implementation
    override fun getActivityList(packageName: String?, user: UserHandle): List<LauncherActivityInfo> {
        // await blocks until the latch reaches zero. The default count of 0 returns at once, and a
        // test can install a latch with a higher count to hold loading. After that, loadFails and
        // then a locked profile are checked before the parent's list is returned.
        gate.await()
        if (loadFails) throw IllegalStateException()
        if (user in unreadable) throw SecurityException("Profile is locked")
        return super.getActivityList(packageName, user)
    }

    companion object {
        val failing = mutableSetOf<String>()
        val unreadable = mutableSetOf<UserHandle>()
        var loadFails = false
        var gate = CountDownLatch(0)

        /**
         * Shadow.extract gives the shadow behind the application's LauncherApps service, so tests
         * can read started and details from it.
         */
        fun get(): RecordingLauncherApps =
            Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(LauncherApps::class.java))

        fun uninstall(packageName: String) {
            // Removes the package's activities from ShadowLauncherApps' static activityList by
            // reflection, then sends the package-removed callback.
            ReflectionHelpers.getStaticField<Multimap<UserHandle, LauncherActivityInfo>>(ShadowLauncherApps::class.java, "activityList")
                .entries().removeIf { it.value.componentName.packageName == packageName }
            get().notifyPackageRemoved(packageName)
        }
    }
}

/** The id the model gives an app of the main profile. */
fun appId(packageName: String) = "0:$packageName/$packageName.MainActivity"

fun component(packageName: String) = ComponentName(packageName, "$packageName.MainActivity")

private fun Launcher.field(tag: String): SemanticsNode {
    // The first node in the subtree that supports SetText is the editable field, so a tag on a
    // wrapper still reaches its inner text field.
    return descendants(tag).first { SemanticsActions.SetText in it.config }
}

/** Replaces the text of the field tagged [tag], as typing would. */
fun Launcher.type(tag: String, text: String) {
    checkNotNull(field(tag).config[SemanticsActions.SetText].action)(AnnotatedString(text))
    idleFor(100)
}

/** Presses the keyboard's action key (search, done) for the field tagged [tag]. */
fun Launcher.imeAction(tag: String) {
    checkNotNull(field(tag).config[SemanticsActions.OnImeAction].action)()
    idleFor(400)
}

/** Top edge of the first node showing [text] inside the node tagged [tag], for comparing positions. */
fun Launcher.top(tag: String, text: String): Float =
    checkNotNull(descendants(tag).firstOrNull { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }) {
        "\"$text\" is not in $tag"
    }.boundsInRoot.top

private fun Launcher.descendants(tag: String): Sequence<SemanticsNode> {
    val node = checkNotNull(screen.nodes().firstOrNull { it.config.getOrNull(SemanticsProperties.TestTag) == tag }) { "tag $tag is not on screen" }
    // Each step maps the current level to all of its children and stops at an empty level. flatten
    // then yields the tagged node, its children, its grandchildren, and so on.
    return generateSequence(listOf(node)) { level -> level.flatMap { it.children }.ifEmpty { null } }.flatten()
}

/** Taps the node tagged [tag] inside the node tagged [parent]. */
fun Launcher.tapTagIn(parent: String, tag: String) =
    tap(checkNotNull(descendants(parent).firstOrNull { it.config.getOrNull(SemanticsProperties.TestTag) == tag }) { "tag $tag is not in $parent" }.boundsInRoot)

/** Dark pixels (icon art) in the node tagged [tag], above the text [above]. */
fun Launcher.darkPixels(tag: String, above: String): Int {
    val area = checkNotNull(screen.bounds(tag)) { "tag $tag is not on screen" }
    val bottom = top(tag, above)
    val bitmap = Bitmap.makeFromImage(screen.render())
    var count = 0
    // Scans the tag's columns from its top edge down to the top of the text, so the label's own
    // pixels are left out.
    for (x in area.left.toInt() until area.right.toInt()) for (y in area.top.toInt() until bottom.toInt()) {
        val color = bitmap.getColor(x, y)
        // A pixel is dark when R+G+B is below 300. For example, (100,100,99) counts and
        // (100,100,100) does not.
        if (Color.getR(color) + Color.getG(color) + Color.getB(color) < 300) count++
    }
    return count
}
