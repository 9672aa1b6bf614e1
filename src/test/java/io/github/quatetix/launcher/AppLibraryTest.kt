/*
 * Checks the App Library page. Two extra apps are installed with the game and news categories, and
 * Calendar and Settings are left out so five group tiles fit on screen in reading order. A tap
 * inside the Games tile opens that group's sheet. A tap on an app there starts it through
 * RecordingLauncherApps and closes the sheet, and the search tile opens the app drawer.
 */
package io.github.quatetix.launcher

import android.content.pm.ApplicationInfo
import androidx.compose.ui.geometry.Rect
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingLauncherApps::class])
class AppLibraryTest {
    @Test
    fun libraryGroupsOpenLaunchAndSearch() {
        val context = RuntimeEnvironment.getApplication()
        SampleDevice.install(context, "org.example.cafe", "Café", category = ApplicationInfo.CATEGORY_GAME)
        SampleDevice.install(context, "org.example.news", "Daily", category = ApplicationInfo.CATEGORY_NEWS)
        // Five groups, so every tile fits on the screen.
        val launcher = Launcher.start(SampleDevice.apps.filterNot { it.second in setOf("Calendar", "Settings") })
        launcher.tapTag("library-page")
        assertTrue(launcher.showsTag("app-library"))
        val groups = listOf("Aurora", "Communication", "Games", "News", "Other")
        val tiles = groups.map { checkNotNull(launcher.screen.bounds("library-group:$it")) { it } }
        // The sort by top, then left, changes nothing only if the groups run row by row, left to
        // right, in the listed order.
        assertEquals(tiles, tiles.sortedWith(compareBy({ it.top }, { it.left })))
        // A tap on the group, off its app icons, opens the sheet of its apps.
        val games = tiles[2]
        // The rect from the tile's center to its bottom-right corner is the off-icon spot the test
        // taps.
        launcher.tap(Rect(games.center, games.bottomRight))
        assertTrue(launcher.showsTag("library-category:Games"))
        launcher.tapTagIn("library-category:Games", "app:${appId("org.example.cafe")}")
        assertEquals(listOf(component("org.example.cafe")), RecordingLauncherApps.get().started)
        assertFalse(launcher.showsTag("library-category:Games"))
        launcher.tapTag("library-search")
        assertTrue(launcher.showsTag("app-drawer"))
    }
}
