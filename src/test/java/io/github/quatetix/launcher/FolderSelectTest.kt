/*
 * Checks that apps picked in the app search's Select mode can be moved into a new or an existing
 * folder. Each test starts Home through Launcher.start and drives the screen by visible text or
 * test tag. Afterwards it reads the model's preferences state, so each result is checked both in
 * storage and on screen. The second test builds its two destination folders directly through the
 * model before touching the UI: one full, one with room.
 */
package io.github.quatetix.launcher

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FolderSelectTest {
    private val calendar = appId("com.android.calendar")
    private val camera = appId("com.android.camera")
    private val settings = appId("com.android.settings")

    @Test
    fun selectedAppsMoveIntoANewNamedFolder() {
        val launcher = Launcher.start()
        launcher.tap("Search apps")
        // Both picked apps must match the query "ca"; the folder keeps them in the order they were
        // tapped, Calendar then Camera.
        launcher.type("app-search", "ca")
        launcher.tap("Select")
        launcher.tapTag("pick-app:$calendar")
        launcher.tapTag("pick-app:$camera")
        launcher.tapTag("add-selected-apps")
        launcher.type("new-folder-name", "Media")
        launcher.tap("Move")
        val folder = launcher.model.state.value.preferences.folders.single()
        assertEquals("Media" to listOf(calendar, camera), folder.name to folder.apps)
        // Once Camera is in the folder it is no longer in the dock, the drawer closes, and the new
        // folder's panel opens showing its members.
        assertFalse(camera in launcher.model.state.value.preferences.dock)
        assertFalse(launcher.showsTag("app-drawer"))
        assertTrue(launcher.showsTag("folder-panel"))
        assertTrue(launcher.showsTag("home-item:$camera"))
    }

    @Test
    fun destinationRefusesAFullFolderAndABlankName() {
        val context = org.robolectric.RuntimeEnvironment.getApplication()
        // Sixty-four extra apps fill the Full folder exactly; FolderSheetTest treats 64 members as
        // the cap, so Camera cannot join it.
        val extra = List(64) { "org.example.app$it" }
        extra.forEach { SampleDevice.install(context, it, "Extra ${it.substringAfter("app")}") }
        val launcher = Launcher.start()
        val model = launcher.model
        // With a null folder, addAppsToFolder returns the id of the folder it makes, which the
        // destination tags below use; checkNotNull fails the test on null.
        val full = checkNotNull(model.addAppsToFolder(extra.map(::appId), null, "Full"))
        val tools = checkNotNull(model.addAppsToFolder(listOf(settings), null, "Tools"))
        launcher.tap("Search apps")
        // Select with a blank query does not open the picker.
        launcher.tap("Select")
        assertFalse(launcher.showsTag("folder-app-picker"))
        launcher.type("app-search", "camera")
        launcher.tap("Select")
        launcher.tapTag("pick-app:$camera")
        launcher.tapTag("add-selected-apps")
        // The full folder is still listed with this warning, and its destination tag can be tapped
        // below.
        assertTrue(launcher.shows("Not enough space"))
        launcher.tapTag("folder-destination:$full")
        launcher.type("new-folder-name", "   ")
        // With the full folder chosen and a whitespace-only name, Move leaves the confirm dialog
        // open and changes no folder: the order stays Full then Tools, and Full keeps 64 members.
        launcher.tap("Move")
        assertTrue(launcher.showsTag("confirm-folder-apps"))
        assertEquals(listOf(full, tools), model.state.value.preferences.folders.map { it.id })
        assertEquals(64, model.state.value.preferences.folders.first().apps.size)
        // An existing folder with room takes the apps and opens on Home.
        launcher.tapTag("folder-destination:$tools")
        launcher.tap("Move")
        assertEquals(listOf(settings, camera), model.state.value.preferences.folders.single { it.id == tools }.apps)
        assertTrue(launcher.showsTag("folder-panel"))
        assertTrue(launcher.shows("Tools"))
    }
}
