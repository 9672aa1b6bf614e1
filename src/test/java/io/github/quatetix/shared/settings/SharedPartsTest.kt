package io.github.quatetix.shared.settings

import android.content.Intent
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.ComposeScreen
import androidx.activity.compose.composeScreen
import androidx.activity.compose.setContent
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.text.AnnotatedString
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SharedPartsTest {
    private lateinit var activity: ComponentActivity
    private val screen: ComposeScreen get() = activity.composeScreen

    private fun idle(millis: Long = 500) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun show(content: @Composable () -> Unit) {
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent(content)
        idle()
    }

    private fun shows(text: String) = run { idle(); screen.boundsOfText(text) != null }

    private fun tap(text: String) {
        val bounds = checkNotNull(screen.boundsOfText(text)) { "\"$text\" is not on screen" }
        screen.tap(bounds.center.x, bounds.center.y)
        idle()
    }

    private fun type(tag: String, text: String) {
        val field = screen.nodes().first { it.config.getOrElseNullable(SemanticsProperties.TestTag) { null } == tag }
        checkNotNull(field.config[SemanticsActions.SetText].action)(AnnotatedString(text))
        idle()
    }

    private fun page(url: String?, action: String = SAVE_WEB_PAGE) =
        webPageFrom(Intent(action).apply { if (url != null) putExtra(WEB_PAGE_URL, url) })

    @Test
    fun webPageFromAcceptsOnlyASaveActionWithAPlainHttpUrl() {
        assertEquals("https://example.com/a?b=c", page("https://example.com/a?b=c"))
        assertEquals("http://example.com", page("http://example.com"))
        assertNull(page("https://example.com", Intent.ACTION_SEND))
        assertNull(page(null))
        assertNull(page("ftp://example.com"))
        assertNull(page("https://user:secret@example.com"))
        assertNull(page("https://example.com/\u0007"))
        val base = "https://example.com/"
        assertNotNull(page(base + "a".repeat(8192 - base.length)))
        assertNull(page(base + "a".repeat(8193 - base.length)))
    }

    @Test
    fun saveSheetPicksADestinationAndSavesWithTheTitle() {
        var loads = 0
        var closes = 0
        val saves = mutableListOf<Pair<String, String>>()
        var failed: (() -> Unit)? = null
        var url by mutableStateOf("https://a.example")
        show {
            WebPageSaveSheet(
                url,
                note = true,
                load = {
                    loads++
                    listOf(PageDestination("n1", "Inbox", "me@a"), PageDestination("n2", "Work notes", "me@b"), PageDestination("n3", "Recipes", "me@a"))
                },
                save = { title, id, _, fail -> saves += title to id; failed = fail },
                close = { closes++ },
            )
        }
        assertTrue(shows("Create Note") && shows("Inbox, selected true") && shows("Recipes"))
        type("web-save-search", "work")
        assertFalse(shows("Recipes"))
        tap("Work notes, selected false")
        assertTrue(shows("Work notes, selected true"))
        type("web-save-title", "My page")
        tap("Create")
        assertEquals(listOf("My page" to "n2"), saves)
        // While saving, neither the close button nor Back closes the sheet.
        tap("Close")
        @Suppress("DEPRECATION") activity.onBackPressed()
        idle()
        assertEquals(0, closes)
        checkNotNull(failed)()
        @Suppress("DEPRECATION") activity.onBackPressed()
        idle()
        assertEquals(1, closes)
        assertEquals(1, loads)
        url = "https://b.example"
        idle()
        assertEquals(2, loads)
    }

    @Test
    fun saveSheetShowsAFailedLoad() {
        show { WebPageSaveSheet("https://a.example", false, { error("No writable account") }, { _, _, _, _ -> }, {}) }
        assertTrue(shows("Create Task") && shows("No writable account"))
    }

    @Test
    fun overviewTileShowsTitleAndCountAndTakesTheClick() {
        var clicks = 0
        show { WorkspaceOverviewTile("Inbox", 7, Color.Cyan, Modifier.testTag("tile"), { Text("i") }) { clicks++ } }
        assertTrue(shows("Inbox") && shows("7"))
        tap("Inbox")
        assertEquals(1, clicks)
    }
}
