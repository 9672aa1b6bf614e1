/*
 * Robolectric UI tests for the long-press actions sheet of an app-drawer entry, with
 * RecordingLauncherApps shadowing LauncherApps so App info requests are recorded. Each test starts
 * a Launcher on the sample apps plus a Café app and opens the drawer. It then uses actionsFor to
 * filter the drawer and long-press one entry, taps a sheet action, and checks the model's
 * preferences.
 */
package io.github.quatetix.launcher

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingLauncherApps::class])
class AppActionsTest {
    private val cafe = appId("org.example.cafe")
    private val calendar = appId("com.android.calendar")
    private val settings = appId("com.android.settings")
    private val camera = appId("com.android.camera")

    /**
     * Filtering first puts the drawer-<id> entry on screen for the long press. Each action closes
     * the sheet, so every later action reopens it this way.
     */
    private fun Launcher.actionsFor(query: String, id: String) {
        type("app-search", query)
        holdTag("drawer-$id")
    }

    @Test
    fun addToHomeFromTheActionsSheet() {
        // The query "cafe" has to match the label "Café" for actionsFor to find the entry.
        val launcher = Launcher.start(SampleDevice.apps + ("org.example.cafe" to "Café"))
        launcher.tap("Search apps")
        launcher.actionsFor("cafe", cafe)
        launcher.tap("Add to Home screen")
        assertTrue(cafe in launcher.model.state.value.preferences.home)
        assertFalse(launcher.shows("App info"))
    }

    @Test
    fun everyActionDoesWhatItsLabelSays() {
        val launcher = Launcher.start(SampleDevice.apps + ("org.example.cafe" to "Café"))
        // Tools holds settings and then calendar. checkNotNull fails the test if addAppsToFolder
        // returns null.
        val tools = checkNotNull(launcher.model.addAppsToFolder(listOf(settings, calendar), null, "Tools"))
        fun prefs() = launcher.model.state.value.preferences
        launcher.tap("Search apps")
        launcher.actionsFor("calendar", calendar)
        // calendar is second in the folder, so Move earlier gives [calendar, settings] and Move
        // later restores [settings, calendar].
        launcher.tap("Move earlier")
        assertEquals(listOf(calendar, settings), prefs().folders.single { it.id == tools }.apps)
        launcher.actionsFor("calendar", calendar)
        launcher.tap("Move later")
        assertEquals(listOf(settings, calendar), prefs().folders.single { it.id == tools }.apps)
        launcher.actionsFor("calendar", calendar)
        launcher.tap("Remove from folder")
        assertEquals(listOf(settings), prefs().folders.single { it.id == tools }.apps)
        launcher.actionsFor("camera", camera)
        // camera must be in the sample dock for this to remove it. Add to Dock then appends cafe
        // as the last dock entry.
        launcher.tap("Remove from dock")
        assertFalse(camera in prefs().dock)
        launcher.actionsFor("cafe", cafe)
        launcher.tap("Add to Dock")
        assertEquals(cafe, prefs().dock.last())
        launcher.actionsFor("cafe", cafe)
        launcher.tap("App info")
        assertEquals(listOf(component("org.example.cafe")), RecordingLauncherApps.get().details)
        assertFalse(launcher.shows("App info"))
        // Closing the sheet must leave preferences equal to this snapshot and the model with no
        // error.
        val before = prefs()
        launcher.actionsFor("cafe", cafe)
        launcher.tap("Close")
        assertFalse(launcher.shows("App info"))
        assertEquals(before, prefs())
        assertEquals(null, launcher.model.state.value.error)
    }
}
