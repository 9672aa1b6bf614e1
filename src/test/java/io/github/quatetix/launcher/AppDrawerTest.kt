package io.github.quatetix.launcher

import android.app.Instrumentation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingLauncherApps::class])
class AppDrawerTest {
    private val cafe = appId("org.example.cafe")

    @Test
    fun searchFindsAppsAndLaunchesTheOnlyResult() {
        val launcher = Launcher.start(SampleDevice.apps + ("org.example.cafe" to "Café"))
        launcher.tap("Search apps")
        assertTrue(launcher.showsTag("app-drawer"))
        launcher.type("app-search", "cafe")
        assertTrue(launcher.showsTag("drawer-$cafe"))
        assertFalse(launcher.showsTag("drawer-${appId("com.android.camera")}"))
        // A package name finds its app.
        launcher.type("app-search", "quatetix.mail")
        assertTrue(launcher.showsTag("drawer-${appId("io.github.quatetix.mail")}"))
        assertFalse(launcher.showsTag("drawer-${appId("io.github.quatetix.tasks")}"))
        launcher.tap("Clear")
        assertTrue(launcher.showsTag("recent-${appId("io.github.quatetix.tasks")}"))
        // The keyboard's search action launches the single result.
        launcher.type("app-search", "CAFÉ")
        launcher.imeAction("app-search")
        assertEquals(listOf(component("org.example.cafe")), RecordingLauncherApps.get().started)
        launcher.back()
        assertFalse(launcher.showsTag("app-drawer"))
    }

    @Test
    fun blankQueryShowsRecentBlockAndLetterSections() {
        val launcher = Launcher.start(SampleDevice.apps + ("org.example.cafe" to "Café"))
        launcher.tap("Search apps")
        // No launches yet: the Recent block offers the pinned apps (Home, then dock).
        assertTrue(launcher.showsTag("recent-${appId("io.github.quatetix.tasks")}"))
        assertTrue(launcher.showsTag("recent-${appId("com.android.dialer")}"))
        assertFalse(launcher.showsTag("recent-$cafe"))
        launcher.tap("Recent")
        assertFalse(launcher.showsTag("recent-${appId("io.github.quatetix.tasks")}"))
        // Sections under first letters, in label order.
        val order = listOf("A", "Aurora Mail", "Aurora Tasks", "B", "Browser", "C", "Café", "Calendar", "Camera")
        assertEquals(order, order.sortedBy { launcher.top("alphabetical-apps", it) })
        // A query hides the Recent block; several results do not launch on the search action.
        launcher.type("app-search", "ca")
        assertFalse(launcher.shows("Recent"))
        launcher.imeAction("app-search")
        assertEquals(emptyList<Any>(), RecordingLauncherApps.get().started)
        // Once an app was launched and Home shows again, Recent lists launches instead.
        launcher.tapTag("drawer-$cafe")
        val instrumentation = Instrumentation()
        instrumentation.callActivityOnPause(launcher.activity)
        instrumentation.callActivityOnResume(launcher.activity)
        launcher.type("app-search", "")
        launcher.tap("Recent")
        assertTrue(launcher.showsTag("recent-$cafe"))
        assertFalse(launcher.showsTag("recent-${appId("io.github.quatetix.tasks")}"))
    }
}
