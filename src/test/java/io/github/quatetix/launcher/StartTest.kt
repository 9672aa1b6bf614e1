package io.github.quatetix.launcher

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startShowsSeededHome() {
        val launcher = Launcher.start()
        val preferences = launcher.model.state.value.preferences
        assertEquals(4, preferences.dock.size)
        assertTrue(launcher.shows("Calendar"))
        assertTrue(launcher.shows("Search apps"))
    }
}
