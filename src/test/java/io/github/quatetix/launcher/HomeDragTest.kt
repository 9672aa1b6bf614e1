/*
 * Exercises Home drag and drop under Robolectric: a real pointer gesture starts the platform drag,
 * then DragEvents are dispatched to the content view by hand. The helpers are layered. pick
 * presses, waits out the long press, moves and releases, then sends DRAG_STARTED; hover sends a
 * location and waits; drop hovers, drops, ends and idles; drag chains all three. Assertions read
 * placements from preferences as page, column and row, so they check the stored layout as well as
 * the drawn one.
 */
package io.github.quatetix.launcher

import android.content.ClipDescription
import android.view.DragEvent
import android.view.ViewConfiguration
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.DragEventBuilder
import org.robolectric.shadows.ShadowView
import org.robolectric.util.ReflectionHelpers

/**
 * Drag and drop on Home. The finger starts the platform drag (long press, then a move past
 * touch slop); the test then plays the DragEvents a device would deliver to the content view.
 */
@RunWith(RobolectricTestRunner::class)
class HomeDragTest {
    /**
     * Reassigned in each test and after a restart; the prefs getter reads whichever instance is
     * current at each access.
     */
    private lateinit var launcher: Launcher
    private val prefs get() = launcher.model.state.value.preferences

    // A device window has a real surface, which startDragAndDrop needs; Robolectric's native
    // graphics gives the window one only with real draw traversals.
    @Before fun surface() = ShadowView.setUseRealDrawTraversals(true)
    /**
     * Restores the default so the setting does not carry into other tests.
     */
    @After fun noSurface() = ShadowView.setUseRealDrawTraversals(false)

    /**
     * Finds an app id by label in the loaded apps; first throws NoSuchElementException if no app
     * has that label.
     */
    private fun id(label: String) = launcher.model.state.value.apps.first { it.label == label }.id
    /**
     * Fails with the tag in the message when it is not on screen, rather than with a bare null.
     */
    private fun at(tag: String): Rect = checkNotNull(launcher.screen.bounds(tag)) { "tag $tag is not on screen" }
    private fun item(label: String) = at("home-item:${id(label)}")
    /**
     * Cell tags read home-cell:page:column:row; page defaults to the first Home page.
     */
    private fun cell(column: Int, row: Int, page: Int = 0) = at("home-cell:$page:$column:$row")
    /**
     * Returns (page, column, row) of the app's first stored placement, for comparison with Triple
     * literals.
     */
    private fun placed(label: String) = prefs.positions.first { it.key == id(label) }.let { Triple(it.page, it.column, it.row) }
    private fun folder() = prefs.folders.single()

    /** Long-presses [from] and moves past touch slop, so the item starts a platform drag. */
    private fun pick(from: Rect) {
        val screen = launcher.screen
        val start = from.center
        screen.press(start.x, start.y)
        // Waits 100 ms past the long-press timeout, so the long press has fired before the finger
        // moves.
        idleFor(ViewConfiguration.getLongPressTimeout() + 100L)
        screen.move(start.x + 40, start.y + 40)
        idleFor()
        // The platform stops sending touches to the window once its drag has begun.
        screen.release(start.x + 40, start.y + 40)
        idleFor()
        // Sent only after the release, because send reads the drag state the platform saved when
        // the drag began.
        send(DragEvent.ACTION_DRAG_STARTED, start)
    }

    private fun send(action: Int, at: Offset) {
        val root = ReflectionHelpers.callInstanceMethod<Any>(launcher.screen.view, "getViewRootImpl")
        // ViewRootImpl keeps the local state passed to startDragAndDrop in mLocalDragState; it is
        // null when no drag began, and the check then fails.
        val payload = checkNotNull(ReflectionHelpers.getField<Any>(root, "mLocalDragState")) { "no drag started" }
        // The event carries that same local state, so the content view's drag handler gets the
        // item it started; the clip is described as plain text.
        val event = DragEventBuilder.newBuilder().setAction(action).setX(at.x).setY(at.y).setLocalState(payload)
            .setClipDescription(ClipDescription("Aurora home item", arrayOf(ClipDescription.MIMETYPE_TEXT_PLAIN)))
            .build()
        launcher.screen.view.dispatchDragEvent(event)
        // A short idle after each event lets the handler's state changes recompose.
        idleFor(20)
    }

    /** Moves the dragged item to [to] and holds it there for [millis]. */
    private fun hover(to: Offset, millis: Long = 100) {
        send(DragEvent.ACTION_DRAG_LOCATION, to)
        idleFor(millis)
    }

    private fun drop(to: Offset) {
        hover(to)
        send(DragEvent.ACTION_DROP, to)
        send(DragEvent.ACTION_DRAG_ENDED, to)
        // Gives the drop time to settle before assertions read preferences.
        idleFor(400)
    }

    private fun drag(from: Rect, to: Rect, holdMillis: Long = 100) {
        pick(from)
        // The item rests on the target for holdMillis, then drop hovers another 100 ms before
        // releasing, so the default hold totals 200 ms.
        hover(to.center, holdMillis)
        drop(to.center)
    }

    @Test
    fun appMovesToFreeCellAndStaysAfterRestart() {
        launcher = Launcher.start()
        drag(item("Calendar"), cell(1, 4))
        assertEquals(Triple(0, 1, 4), placed("Calendar"))
        assertTrue(launcher.screen.bounds("home-item:${id("Calendar")}")!!.overlaps(cell(1, 4)))
        // A fresh Launcher around a newly started Home checks that the placement survives a
        // restart.
        launcher = Launcher(SampleDevice.startHome().get()).also { it.settle() }
        assertEquals(Triple(0, 1, 4), placed("Calendar"))
    }

    @Test
    fun oneByOneItemsSwap() {
        launcher = Launcher.start()
        drag(item("Calendar"), item("Aurora Tasks"))
        // Calendar began at column 2, row 2 and Aurora Tasks at column 0, row 2; a short hover
        // swaps the two and makes no folder.
        assertEquals(Triple(0, 0, 2), placed("Calendar"))
        assertEquals(Triple(0, 2, 2), placed("Aurora Tasks"))
        assertTrue(prefs.folders.isEmpty())
    }

    @Test
    fun dockTakesAppsWhileItHasRoomAndGivesThemBack() {
        launcher = Launcher.start()
        drag(item("Calendar"), item("Phone"))
        // A Home app dropped on the four-item dock is refused with this message.
        assertTrue(launcher.shows("The dock has four items. Move one out first."))
        launcher.tap("Dismiss")
        drag(item("Phone"), cell(2, 4))
        assertEquals(Triple(0, 2, 4), placed("Phone"))
        assertFalse(id("Phone") in prefs.dock)
        // With Phone gone the dock has room: Calendar dropped on Messages goes in before it, and
        // the others shift one place right.
        drag(item("Calendar"), item("Messages"))
        assertEquals(listOf("Calendar", "Messages", "Browser", "Camera").map(::id), prefs.dock)
    }

    @Test
    fun hoveringOnAnAppMakesAFolderAndOnAFolderJoinsIt() {
        launcher = Launcher.start()
        pick(item("Calendar"))
        // An 800 ms hover over another app arms a folder, shown by this prompt, where the 100 ms
        // default hold swaps instead.
        hover(item("Settings").center, 800)
        assertTrue(launcher.shows("Release to add to folder"))
        drop(item("Settings").center)
        assertEquals(listOf("Settings", "Calendar").map(::id), folder().apps)
        // The new folder takes the target's cell (Settings was at column 3, row 2) and lists the
        // target before the dragged app.
        assertEquals(Triple(0, 3, 2), prefs.positions.first { it.key == folder().id }.let { Triple(it.page, it.column, it.row) })
        // A long hold over a folder tile appends the dragged app to the folder's members.
        drag(item("Aurora Mail"), at("home-item:${folder().id}"), 800)
        assertEquals(listOf("Settings", "Calendar", "Aurora Mail").map(::id), folder().apps)
    }

    @Test
    fun openFolderMembersReorder() {
        launcher = Launcher.start()
        launcher.model.addAppsToFolder(listOf("Calendar", "Settings", "Aurora Mail").map(::id), null, "Work")
        idleFor()
        launcher.tap(at("home-item:${folder().id}"))
        assertTrue(launcher.showsTag("folder-grid"))
        // With the folder open, item() finds the members' tiles in its grid; Calendar dropped on
        // Aurora Mail takes that index, last.
        drag(item("Calendar"), item("Aurora Mail"))
        assertEquals(listOf("Settings", "Aurora Mail", "Calendar").map(::id), folder().apps)
        assertTrue(item("Aurora Mail").left < item("Calendar").left)
    }

    @Test
    fun holdingAtAnEdgeTurnsPagesButNeverOntoTheLibrary() {
        launcher = Launcher.start()
        pick(item("Settings"))
        // The edge zones are the outer 28 px of the workspace, which the outer cells reach.
        val right = Offset(cell(3, 4).right - 10f, cell(3, 4).center.y)
        hover(right, 3000)
        drop(right)
        // After the long hold at the right edge the item lands on page 1 in the same column and
        // row, not on the Library.
        assertEquals(Triple(1, 3, 4), placed("Settings"))
        pick(item("Settings"))
        val left = Offset(cell(0, 4, page = 1).left + 10f, right.y)
        // Holding at the left edge of page 1 turns back to page 0.
        hover(left, 1500)
        drop(left)
        assertEquals(Triple(0, 0, 4), placed("Settings"))
    }
}
