/*
 * Checks Home's layout and navigation through the Launcher harness: items sit in their cells, the
 * dock holds four ordered tiles, edit mode offers folders and widgets, Back unwinds one layer at a
 * time, and a HOME intent resets everything. Tests set up state through model calls such as drop
 * and pinKey, then act by text or test tag. They compare on-screen bounds with cell bounds and
 * with stored preferences. swipeDown feeds the gesture in small timed steps, so it arrives as a
 * drag rather than a jump.
 */
package io.github.quatetix.launcher

import android.content.Intent
import androidx.compose.ui.geometry.Offset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Home pages, dock, edit mode, swipe to search, unavailable apps, Back and the HOME intent. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    /**
     * Builds keys of the form 0:package/package.MainActivity, the shape the loaded apps' ids take.
     */
    private fun id(pkg: String) = "0:$pkg/$pkg.MainActivity"
    private val calendar = id("com.android.calendar")
    private val Launcher.prefs get() = model.state.value.preferences

    private fun Launcher.cell(page: Int, column: Int, row: Int) = screen.bounds("home-cell:$page:$column:$row")!!

    /** A 250 px downward finger drag starting in the lower part of the pages. */
    private fun Launcher.swipeDown() {
        val pages = screen.bounds("home-pages")!!
        // Starting 60% of the way down leaves room for the 250 px move: ten steps of 25 px, 16 ms
        // apart.
        val start = Offset(pages.center.x, pages.top + pages.height * 0.6f)
        screen.press(start.x, start.y)
        for (step in 1..10) { idleFor(16); screen.move(start.x, start.y + step * 25f) }
        screen.release(start.x, start.y + 250f)
        idleFor(400)
    }

    @Test
    fun homePagesShowItemsAtTheirCellsAndIndicatorsJump() {
        val launcher = Launcher.start()
        val settings = id("com.android.settings")
        // drop takes key, page, column and row; placing Settings on page 1 makes that page's dot
        // appear.
        launcher.model.drop(settings, 1, 2, 3)
        assertTrue(launcher.shows("Calendar"))
        assertEquals(launcher.cell(0, 2, 2), launcher.screen.bounds("home-item:$calendar"))
        // The clock spans the whole first row: its left and right edges match columns 0 and 3, and
        // its height is one cell, each within 1 px.
        val clock = launcher.screen.bounds("home-item:builtin:clock")!!
        assertEquals(launcher.cell(0, 0, 0).left, clock.left, 1f)
        assertEquals(launcher.cell(0, 3, 0).right, clock.right, 1f)
        assertEquals(launcher.cell(0, 0, 0).height, clock.height, 1f)
        // One dot per page plus the Library's square.
        assertTrue(launcher.showsTag("home-page:1") && launcher.showsTag("library-page"))
        assertFalse(launcher.showsTag("home-page:2"))
        launcher.tapTag("home-page:1")
        assertEquals(launcher.cell(1, 2, 3), launcher.screen.bounds("home-item:$settings"))
        // Calendar lives on page 0, so page 1 does not show it.
        assertFalse(launcher.showsTag("home-item:$calendar"))
        launcher.tapTag("library-page")
        assertTrue(launcher.shows("App Library"))
    }

    @Test
    fun dockTapLaunchesAndHoldOpensActions() {
        val launcher = Launcher.start()
        val dock = launcher.prefs.dock
        assertEquals(4, dock.size)
        val bar = launcher.screen.bounds("launcher-dock")!!
        val tiles = dock.map { launcher.screen.bounds("home-item:$it")!! }
        // Every dock tile's centre lies inside the dock bar, and the tiles are already in
        // left-to-right order.
        assertTrue(tiles.all { bar.contains(it.center) })
        assertEquals(tiles.sortedBy { it.left }, tiles)
        launcher.tapTag("home-item:${dock[0]}")
        // After returnedHome, the app launched from the first dock slot heads the recent list.
        launcher.model.returnedHome()
        assertEquals(dock[0], launcher.model.state.value.recent.first())
        launcher.holdTag("home-item:${dock[1]}")
        assertTrue(launcher.shows("Messages") && launcher.shows("Remove from dock"))
    }

    @Test
    fun editModeAddsFolderOnCurrentPageAndRemovesShortcuts() {
        val launcher = Launcher.start()
        // Holding an empty cell, column 2 row 5, enters edit mode.
        launcher.holdTag("home-cell:0:2:5")
        assertTrue(launcher.shows("Add widgets") && launcher.shows("New folder") && launcher.shows("Done"))
        launcher.tapTag("remove-shortcut:$calendar")
        assertFalse(calendar in launcher.prefs.home)
        assertFalse(launcher.showsTag("home-item:$calendar"))
        launcher.tapTag("home-page:1")
        launcher.tap("New folder")
        val folder = launcher.prefs.folders.single()
        assertEquals("Folder", folder.name)
        // New folder, pressed while page 1 is shown, places the folder at page 1, column 0, row 0
        // with the default name.
        assertEquals(Placement(folder.id, 1, 0, 0), launcher.prefs.positions.first { it.key == folder.id })
        assertTrue(launcher.shows("Folder"))
        launcher.tap("Done")
        assertTrue(launcher.shows("AURORA") && !launcher.shows("New folder"))
    }

    @Test
    fun backClosesOneLayerPerPress() {
        val launcher = Launcher.start()
        val gone = id("com.gone")
        // Pins a key whose package is not installed; its tile is the unavailable one tapped below.
        launcher.model.pinKey(gone, false)
        launcher.holdTag("home-cell:0:2:5")
        // Each open layer must close with a single Back while edit mode, and its Done button,
        // stays up.
        fun backLeavesEditing(open: String) {
            assertTrue(open, launcher.shows(open))
            launcher.back()
            assertFalse(open, launcher.shows(open))
            assertTrue(launcher.shows("Done"))
        }
        // A resize drag in progress is dropped; the clock keeps its size.
        val handle = launcher.screen.bounds("resize:builtin:clock:Bottom")!!.center
        launcher.screen.press(handle.x, handle.y)
        // Six 25 px steps drag the clock's bottom handle down 150 px, and the 4 × 2 size label
        // shows while the finger is still down.
        for (step in 1..6) { idleFor(16); launcher.screen.move(handle.x, handle.y + step * 25f) }
        idleFor()
        backLeavesEditing("4 × 2")
        launcher.screen.release(handle.x, handle.y + 150f)
        idleFor(400)
        // Back dropped the resize, so the later release leaves the clock one row high.
        assertEquals(1, launcher.prefs.builtins.first { it.kind == "clock" }.height)
        launcher.tapTag("home-item:$gone")
        backLeavesEditing("Remove shortcut")
        launcher.tap("Add widgets")
        backLeavesEditing("Search widgets")
        launcher.tapTag("home-item:builtin:clock")
        backLeavesEditing("Narrower")
        launcher.tap("New folder")
        // The new folder's tile is tapped by its Folder label; one Back closes only its panel.
        launcher.tap("Folder")
        assertTrue(launcher.showsTag("folder-panel"))
        launcher.back()
        assertFalse(launcher.showsTag("folder-panel"))
        assertTrue(launcher.shows("Done"))
        // A further Back leaves edit mode.
        launcher.back()
        assertTrue(launcher.shows("AURORA"))
        launcher.tapTag("library-page")
        assertTrue(launcher.shows("App Library"))
        launcher.back()
        assertTrue(launcher.shows("AURORA") && launcher.showsTag("home-item:$calendar"))
        // Back from the Library returns to the home page it was opened from.
        val settings = id("com.android.settings")
        launcher.model.drop(settings, 1, 2, 3)
        // The drop makes page 1 exist; Back from the Library must then land on page 1, where
        // Settings is.
        assertTrue(launcher.showsTag("home-page:1"))
        launcher.tapTag("home-page:1")
        launcher.tapTag("library-page")
        launcher.back()
        assertTrue(launcher.showsTag("home-item:$settings"))
    }

    @Test
    fun swipeDownOpensSearch() {
        val launcher = Launcher.start()
        launcher.swipeDown()
        assertTrue(launcher.showsTag("app-drawer"))
    }

    @Test
    fun swipeDownIsIgnoredWhileEditingOnTheLibraryOrUnderASheet() {
        val launcher = Launcher.start()
        // Swipe down must do nothing in edit mode, on the Library page, or under the dock item's
        // action sheet.
        launcher.holdTag("home-cell:0:2:5")
        launcher.swipeDown()
        assertFalse(launcher.showsTag("app-drawer"))
        launcher.tap("Done")
        launcher.tapTag("library-page")
        launcher.swipeDown()
        assertFalse(launcher.showsTag("app-drawer"))
        launcher.back()
        launcher.holdTag("home-item:${launcher.prefs.dock[0]}")
        assertTrue(launcher.shows("Remove from dock"))
        launcher.swipeDown()
        assertFalse(launcher.showsTag("app-drawer"))
    }

    @Test
    fun unavailableAppOffersRemoveOrKeep() {
        val launcher = Launcher.start()
        val gone = id("com.gone")
        launcher.model.pinKey(gone, false)
        // Lets the pinned tile appear before it is tapped.
        idleFor()
        launcher.tapTag("home-item:$gone")
        assertTrue(launcher.shows("Unavailable app") && launcher.shows("com.gone"))
        // Keep closes the dialog and leaves the key on Home; Remove shortcut then takes it off
        // Home and off the screen.
        launcher.tap("Keep")
        assertFalse(launcher.shows("Keep"))
        assertTrue(gone in launcher.prefs.home)
        launcher.tapTag("home-item:$gone")
        launcher.tap("Remove shortcut")
        assertFalse(launcher.shows("Keep"))
        assertFalse(gone in launcher.prefs.home)
        assertFalse(launcher.showsTag("home-item:$gone"))
    }

    @Test
    fun homeIntentClosesEverythingAndReturnsToFirstPage() {
        val launcher = Launcher.start()
        val controller = launcher.controller!!
        fun home() {
            // Delivers HOME to the running activity through newIntent, as the platform does when
            // Home is pressed while the launcher is open.
            controller.newIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME))
            idleFor(400)
        }
        launcher.holdTag("home-cell:0:2:5")
        // Editing, page 1 and the widget sheet are all open, so the intent must close the sheet,
        // leave editing and return to page 0, where Calendar is.
        launcher.tapTag("home-page:1")
        launcher.tap("Add widgets")
        assertTrue(launcher.shows("Search widgets"))
        home()
        assertFalse(launcher.shows("Search widgets") || launcher.shows("Done"))
        assertTrue(launcher.showsTag("home-item:$calendar"))
        launcher.tap("Search apps")
        assertTrue(launcher.showsTag("app-drawer"))
        home()
        assertFalse(launcher.showsTag("app-drawer"))
        launcher.tapTag("launcher-settings")
        assertTrue(launcher.showsTag("close-settings"))
        home()
        assertFalse(launcher.showsTag("close-settings"))
        assertTrue(launcher.shows("AURORA"))
    }
}
