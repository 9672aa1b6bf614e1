/*
 * Covers the folder panel opened from a Home tile: launching a member, the edit mode reached by
 * holding the title, the 64-member cap in the add-apps picker, and the tile's preview of its
 * members. Folders are made through the model, then idleFor lets Home recompose before the tile's
 * tag is looked up. RecordingLauncherApps is installed as a shadow, so launches are read back from
 * its started list.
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
class FolderSheetTest {
    private val calendar = appId("com.android.calendar")
    private val settings = appId("com.android.settings")
    private val camera = appId("com.android.camera")

    @Test
    fun folderOpensAndLaunchesAMember() {
        val launcher = Launcher.start()
        val tools = checkNotNull(launcher.model.addAppsToFolder(listOf(settings, calendar), null, "Tools"))
        // Lets the new folder reach the screen before its tile tag is tapped.
        idleFor()
        launcher.tapTag("home-item:$tools")
        assertTrue(launcher.showsTag("folder-panel"))
        // The member's tag is looked up only inside the folder grid.
        launcher.tapTagIn("folder-grid", "home-item:$calendar")
        assertEquals(listOf(component("com.android.calendar")), RecordingLauncherApps.get().started)
        assertFalse(launcher.showsTag("folder-panel"))
    }

    @Test
    fun editModeRenamesRemovesAddsMovesUngroupsAndDeletes() {
        val launcher = Launcher.start()
        val model = launcher.model
        // These local functions re-read state on every call, so each assertion sees the
        // preferences left by the taps just before it.
        fun prefs() = model.state.value.preferences
        // Camera is taken off Home first; later in the test it joins the folder through the
        // folder's picker.
        model.removeShortcut(camera)
        val tools = checkNotNull(model.addAppsToFolder(listOf(settings, calendar), null, "Tools"))
        fun tools() = prefs().folders.single { it.id == tools }
        idleFor()
        fun options(item: String) {
            launcher.tapTag("folder-options")
            launcher.tap(item)
        }
        launcher.tapTag("home-item:$tools")
        launcher.holdTag("folder-title")
        options("Rename")
        launcher.type("folder-name", "  ")
        launcher.tap("Save")
        // A blank name is refused: after Save the name field is still shown, and only the
        // non-blank name Work is stored.
        assertTrue(launcher.showsTag("folder-name"))
        launcher.type("folder-name", "Work")
        launcher.tap("Save")
        assertEquals("Work", tools().name)
        // Removing a member inside the folder drops it from the folder's apps and keeps the
        // remaining members in order.
        launcher.tapTag("remove-shortcut:$settings")
        assertEquals(listOf(calendar), tools().apps)
        launcher.tapTag("folder-add-apps")
        launcher.tapTag("pick-app:$camera")
        launcher.tapTag("add-selected-apps")
        assertEquals(listOf(calendar, camera), tools().apps)
        // Last is the dock's last slot; first is Home's first free cell.
        options("Move to last")
        assertEquals(tools, prefs().dock.last())
        assertFalse(launcher.showsTag("folder-panel"))
        // Moving the folder closed the panel, so its tile is tapped again before the next option.
        launcher.tapTag("home-item:$tools")
        options("Move to first")
        assertTrue(tools in prefs().home && tools !in prefs().dock)
        launcher.tapTag("home-item:$tools")
        options("Ungroup")
        // Ungroup deletes the folder and puts both remaining members onto Home.
        assertTrue(prefs().folders.isEmpty() && prefs().home.containsAll(listOf(calendar, camera)))
        // newFolder adds an empty folder; Delete folder must then remove it from both the folder
        // list and Home.
        model.newFolder(0)
        val empty = prefs().folders.single().id
        idleFor()
        launcher.tapTag("home-item:$empty")
        launcher.holdTag("folder-title")
        options("Delete folder")
        assertTrue(prefs().folders.isEmpty() && empty !in prefs().home)
    }

    @Test
    fun addAppsStopsAtSixtyFourMembers() {
        val context = org.robolectric.RuntimeEnvironment.getApplication()
        // Sixty-three members leave room for exactly one more before the 64 cap.
        val extra = List(63) { "org.example.app$it" }
        extra.forEach { SampleDevice.install(context, it, "Extra $it") }
        val launcher = Launcher.start()
        val big = checkNotNull(launcher.model.addAppsToFolder(extra.map(::appId), null, "Big"))
        idleFor()
        launcher.tapTag("home-item:$big")
        launcher.holdTag("folder-title")
        launcher.tapTag("folder-add-apps")
        launcher.type("folder-app-search", "ca")
        launcher.tapTag("pick-app:$calendar")
        launcher.tapTag("pick-app:$camera")
        // The picker stops accepting picks at the cap: Calendar takes the last place (63 + 1 =
        // 64), and the Camera pick is not counted.
        assertTrue(launcher.shows("1 selected · 63 already in folder"))
        launcher.tapTag("add-selected-apps")
        assertEquals(64, launcher.model.state.value.preferences.folders.single().apps.size)
        launcher.tapTag("folder-add-apps")
        launcher.tapTag("pick-app:$camera")
        // With the folder at 64, another pick is ignored and the count stays at 0.
        assertTrue(launcher.shows("0 selected · 64 already in folder"))
    }

    @Test
    fun tilePreviewsTheFirstFourMembers() {
        val launcher = Launcher.start()
        val model = launcher.model
        val tools = checkNotNull(model.addAppsToFolder(listOf(settings, calendar), null, "Tools"))
        // Each call idles so the tile redraws, then counts dark pixels in the tile area above its
        // Tools label as a measure of how many member icons it draws.
        val preview = { idleFor(); launcher.darkPixels("home-item:$tools", above = "Tools") }
        val two = preview()
        model.addAppsToFolder(listOf(camera, appId("org.chromium.browser")), tools)
        val four = preview()
        model.addAppsToFolder(listOf(appId("com.android.messaging")), tools)
        // Four icons must give more than one and a half times the dark pixels of two. For example,
        // 100 for two needs more than 150 for four (100 * 3 / 2 = 150, in integer math).
        assertTrue("$two, $four", four > two * 3 / 2)
        // A fifth member leaves the preview unchanged, so the tile draws only the first four.
        assertEquals(four, preview())
    }
}
