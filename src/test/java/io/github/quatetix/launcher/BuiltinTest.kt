/*
 * Each test starts a Launcher and reads either the TextClock views found by tag in the screen's
 * view tree or the model's preferences. The first clock test runs under a German locale, and the
 * second in a short 600dp-tall window. The options test steps the clock through its width and
 * height limits, removes the search built-in, and adds it back from the widget picker.
 */
package io.github.quatetix.launcher

import android.util.TypedValue
import android.view.View
import android.widget.TextClock
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystem

/** The Clock and App search built-ins, their options sheet and adding them back. */
@RunWith(RobolectricTestRunner::class)
class BuiltinTest {
    /**
     * findViewWithTag returns the weekday, time or date TextClock, or null when no view has that
     * tag.
     */
    private fun Launcher.clock(kind: String) = screen.view.findViewWithTag<TextClock>("clock-$kind")
    private val Launcher.clockEntry get() = model.state.value.preferences.builtins.firstOrNull { it.kind == "clock" }

    @Test
    @Config(qualifiers = "de-rDE")
    fun clockShowsWeekdayTimeAndDateInTheLocaleFormats() {
        val launcher = Launcher.start()
        // Formats the shadow clock's current time in the system zone with German patterns; the
        // launcher's clocks must show the same strings.
        val now = Instant.ofEpochMilli(ShadowSystem.currentTimeMillis()).atZone(ZoneId.systemDefault())
        fun format(pattern: String) = DateTimeFormatter.ofPattern(pattern, Locale.GERMANY).format(now)
        assertEquals(format("EEEE"), launcher.clock("weekday").text.toString())
        assertEquals(format("HH:mm"), launcher.clock("time").text.toString())
        assertEquals(format("dd.MM.yyyy"), launcher.clock("date").text.toString())
    }

    @Test
    @Config(qualifiers = "w411dp-h600dp")
    fun clockShrinksToFitAShortCell() {
        val launcher = Launcher.start()
        val surface = launcher.screen.bounds("builtin-clock-surface")!!
        val time = launcher.clock("time")
        // 28sp converted to pixels at this display's density. In the short window the time text
        // has to come out smaller than this.
        val unscaled = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 28f, time.resources.displayMetrics)
        assertTrue(time.textSize < unscaled)
        // The date band, the lowest, ends inside the clock's surface.
        assertTrue((launcher.clock("date").parent as View).bottom <= surface.bottom)
    }

    @Test
    fun optionsSheetResizesWithinLimitsAndRemovesThenPickerAddsBack() {
        val launcher = Launcher.start()
        launcher.holdTag("home-cell:0:2:5")
        fun option(kind: String, name: String) {
            launcher.tapTag("home-item:builtin:$kind")
            launcher.tap(name)
        }
        fun clock() = launcher.clockEntry!!.let { it.width to it.height }
        option("search", "Remove")
        assertFalse(launcher.showsTag("home-item:builtin:search"))
        assertFalse(launcher.model.state.value.preferences.builtins.any { it.kind == "search" })
        // The clock starts at 4 × 1. Wider is disabled at the column count, so the sheet stays
        // open showing the size and back closes it.
        option("clock", "Wider") // disabled at the column count: the sheet stays
        assertTrue(launcher.shows("4 × 1 cells"))
        launcher.back()
        // Taller gives 4 × 2, the row limit. Narrower and Shorter then give 3 × 1, and Wider
        // returns it to 4 × 1.
        option("clock", "Taller")
        assertEquals(4 to 2, clock())
        option("clock", "Taller") // disabled at two rows
        assertTrue(launcher.shows("4 × 2 cells"))
        launcher.back()
        option("clock", "Narrower")
        option("clock", "Shorter")
        assertEquals(3 to 1, clock())
        option("clock", "Wider")
        assertEquals(4 to 1, clock())
        launcher.tapTag("home-page:1")
        launcher.tap("Add widgets")
        // The picker marks the clock as Added. Tapping the search entry adds it and closes the
        // picker.
        assertTrue(launcher.shows("Added")) // the clock is on Home
        launcher.tapTag("add-builtin:search")
        assertFalse(launcher.shows("Search widgets"))
        val placed = launcher.model.state.value.preferences.positions.first { it.key == "builtin:search" }
        // Comparing the whole Placement pins exactly where the picker put the search built-in.
        assertEquals(Placement("builtin:search", 1, 0, 0, 4, 1), placed)
        launcher.tap("Add widgets")
        // With both built-ins back on Home, the picker offers no Add entry.
        assertFalse(launcher.shows("Add"))
    }
}
