package io.github.quatetix.launcher

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WorkspaceRulesTest {
    private val clock = BuiltinEntry("clock", 4)
    private val widget = WidgetEntry(7, "com.example/.Widget", 0, "Weather", 5, 2, minWidth = 5)

    private fun fails(message: String, block: () -> Unit) =
        assertEquals(message, assertThrows(IllegalArgumentException::class.java) { block() }.message)

    @Test
    fun arrangedKeepsSavedCellsThatFitAndFillsFirstFreeCells() {
        val arranged = LauncherPreferences(
            home = listOf("a", "b", "c", clock.key),
            builtins = listOf(clock),
            positions = listOf(Placement("a", 0, 1, 1), Placement("b", 0, 1, 1), Placement("c", 0, 3, 5), Placement(clock.key, 0, 0, 0)),
        ).arranged()
        assertEquals(
            listOf(Placement("a", 0, 1, 1), Placement("b", 0, 0, 1), Placement("c", 0, 3, 5), Placement(clock.key, 0, 0, 0, 4, 1)),
            arranged.positions,
        )
        assertThrows(IllegalArgumentException::class.java) { LauncherPreferences(home = listOf("a"), dock = listOf("a")).arranged() }
        fails("There is no room on Home. Remove a shortcut or widget first.") {
            LauncherPreferences(home = List(193) { "app$it" }).arranged()
        }
    }

    @Test
    fun placeMovesToAFreeCellSwapsOneByOneItemsAndRefusesOtherDrops() {
        val base = LauncherPreferences(home = listOf(clock.key, "a", "b"), dock = listOf("d"), builtins = listOf(clock)).arranged()
        assertEquals(Placement("a", 0, 2, 3), base.place("a", 0, 2, 3).positions.first { it.key == "a" })
        val swapped = base.place("a", 0, 1, 1).positions
        assertTrue(Placement("a", 0, 1, 1) in swapped && Placement("b", 0, 0, 1) in swapped)
        fails("Choose an empty space for this item.") { base.place("a", 0, 1, 0) }
        fails("Choose an empty space for this item.") { base.place("d", 0, 1, 1) }
        val fromDock = base.place("d", 1, 0, 0)
        assertEquals(emptyList<String>(), fromDock.dock)
        assertEquals(Placement("d", 1, 0, 0), fromDock.positions.last())
        fails("This item does not fit here.") { base.place(clock.key, 0, 1, 2) }
    }

    @Test
    fun withColumnsKeepsASeparateLayoutPerColumnCount() {
        val four = LauncherPreferences(home = listOf(clock.key, "a"), builtins = listOf(clock)).arranged()
        val five = four.withColumns(5).place("a", 0, 4, 3)
        assertEquals(5, five.columns)
        assertEquals(mapOf(4 to four.positions), five.layouts)
        val back = five.withColumns(4)
        assertEquals(four.positions, back.positions)
        assertEquals(mapOf(5 to five.positions), back.layouts)
        assertEquals(five.positions, back.withColumns(5).positions)
        fails("Finish or cancel widget setup before changing the grid.") {
            four.copy(pending = PendingWidget(widget, 0)).withColumns(5)
        }
        fails("A widget needs more columns. Remove it before changing the grid.") {
            five.copy(home = five.home + widget.key, widgets = listOf(widget)).arranged().withColumns(4)
        }
    }

    @Test
    fun workspaceJsonRoundTripsAndOnlyKnownVersionsAreRead() {
        val full = LauncherPreferences(
            initialized = true, home = listOf(clock.key, "folder:1", widget.key, "a"), dock = listOf("d"),
            theme = "dark", columns = 5, wallpaper = true, folders = listOf(FolderEntry("folder:1", "Games", listOf("b", "c"))),
            widgets = listOf(widget), pending = PendingWidget(widget.copy(id = 8), 1, "configure"), removing = listOf(3),
            builtins = listOf(clock), layouts = mapOf(4 to listOf(Placement("a", 0, 0, 0))),
        ).arranged()
        assertEquals(full, workspaceFromJson(full.json()))
        fails("This Home was saved by a different version. Update Aurora Launcher.") {
            workspaceFromJson(JSONObject(full.json()).put("version", 5).toString())
        }
        val old = JSONObject(LauncherPreferences(home = listOf("a")).arranged().json()).put("version", 2)
        listOf("builtins", "layouts").forEach(old::remove)
        assertEquals(listOf("a", clock.key, "builtin:search"), workspaceFromJson(old.toString()).home)
    }

    @Test
    fun recentIdsAreValidMovedFirstAndCappedApartFromTheWorkspace() {
        assertTrue(validAppId("0:com.a/.Main"))
        listOf("-1:com.a/.Main", "x:com.a/.Main", "0", "0:com.a", "0:com.a/." + "M".repeat(1020)).forEach { assertFalse(it, validAppId(it)) }
        assertEquals(listOf("a", "b", "c"), rememberLaunch(listOf("b", "a", "c"), "a"))
        val many = List(70) { "$it:com.a/.Main" }
        assertEquals(listOf("new") + many.take(63), rememberLaunch(many, "new"))
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("recent", Context.MODE_PRIVATE)
        val store = PreferenceStore(prefs)
        assertTrue(store.writeRecent(listOf("bad", many[5], many[5]) + many))
        assertEquals(listOf(many[5]) + many.filterNot { it == many[5] }.take(63), store.recent())
        assertEquals(setOf("recent-launches-v1"), prefs.all.keys)
    }

    @Test
    fun storeKeepsNewerOrUnreadableHomesAndRebuildsFromLegacyKeys() {
        val application = RuntimeEnvironment.getApplication()
        val prefs = application.getSharedPreferences("launcher", Context.MODE_PRIVATE)
        val newer = JSONObject(LauncherPreferences(home = listOf("a")).arranged().json()).put("version", 5).toString()
        prefs.edit().putString("workspace", newer).commit()
        val model = LauncherModel(application)
        assertTrue(model.state.value.preferences.initialized)
        assertEquals("Home belongs to a newer Aurora version. Update before editing.", model.state.value.error)
        model.dismissError()
        model.setTheme("dark")
        assertEquals("Home belongs to a newer Aurora version. Update before editing.", model.state.value.error)
        assertEquals(newer, prefs.getString("workspace", null))
        prefs.edit().putString("workspace", "{").commit()
        PreferenceStore(prefs).run {
            read()
            assertEquals("Saved Home could not be read. Its data is preserved; edits are disabled.", problem)
            assertFalse(write(LauncherPreferences()))
        }
        prefs.edit().clear().putBoolean("initialized", true).putString("theme", "neon").putInt("columns", 9)
            .putString("home", JSONArray(listOf("0:a/.A", "0:d/.D", "folder:x", "0:a/.A")).toString())
            .putString("dock", JSONArray(listOf("0:d/.D")).toString()).commit()
        val legacy = PreferenceStore(prefs).read()
        assertEquals(listOf("0:a/.A", clock.key, "builtin:search"), legacy.home)
        assertEquals(listOf("0:d/.D"), legacy.dock)
        assertEquals(Triple("system", 5, true), Triple(legacy.theme, legacy.columns, legacy.initialized))
    }
}
