package io.github.quatetix.launcher

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.os.Bundle
import android.os.Process
import android.os.UserHandle
import android.os.UserManager
import android.view.ViewGroup
import android.widget.RemoteViews
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAppWidgetManager
import org.robolectric.shadows.ShadowUserManager
import org.robolectric.util.ReflectionHelpers

private val context get() = RuntimeEnvironment.getApplication()
private val manager get() = AppWidgetManager.getInstance(context)
private const val PACKAGE = "com.example.widgets"
private const val UNAVAILABLE = "Provider unavailable · unlock profile or add again"

/**
 * Installs a widget provider as a device has one: bindable and in [user]'s provider list. It asks
 * for 2 × 2 cells and resizes from 1 cell up to [maxWidthPx] wide (0: no maximum).
 */
private fun provider(
    name: String,
    user: UserHandle = Process.myUserHandle(),
    configure: Boolean = false,
    maxWidthPx: Int = 0,
) = AppWidgetProviderInfo().apply {
    provider = ComponentName(PACKAGE, "$PACKAGE.$name")
    providerInfo = ActivityInfo().apply {
        packageName = PACKAGE
        this.name = provider.className
        nonLocalizedLabel = name
        applicationInfo = ApplicationInfo().apply {
            packageName = PACKAGE
            uid = UserHandle.getUid(user.identifier, 10123)
        }
    }
    minWidth = 150
    minHeight = 150
    minResizeWidth = 40
    minResizeHeight = 40
    maxResizeWidth = maxWidthPx
    resizeMode = AppWidgetProviderInfo.RESIZE_BOTH
    targetCellWidth = 2
    targetCellHeight = 2
    if (configure) this.configure = ComponentName(PACKAGE, "$PACKAGE.Configure")
    shadowOf(manager).addInstalledProvider(this)
    shadowOf(manager).addInstalledProvidersForProfile(user, this)
}

/** A device where this launcher may not bind widgets yet: only the user's grant in the bind activity binds one. */
@Implements(AppWidgetManager::class)
class AskingAppWidgetManager : ShadowAppWidgetManager() {
    @Implementation
    override fun bindAppWidgetIdIfAllowed(appWidgetId: Int, provider: ComponentName?, options: Bundle?) = false
}

private fun allowBinding() = shadowOf(manager).setAllowedToBindAppWidgets(true)

/** This profile is running and unlocked, so its providers can be bound. */
private fun unlockUser() = shadowOf(context.getSystemService(UserManager::class.java)!!)
    .setUserState(Process.myUserHandle(), ShadowUserManager.UserState.STATE_RUNNING_UNLOCKED)

private val Launcher.widgets: WidgetHostController get() = ReflectionHelpers.getField(activity, "widgets")
private val Launcher.preferences get() = model.state.value.preferences

/** The host's next widget id is [id] (Robolectric's host hands out one fixed id, 0 by default). */
private fun Launcher.nextId(id: Int) = shadowOf(widgets.host).setAppWidgetIdToAllocate(id)

/** Every id the workspace queues to be freed from now on; the host frees and drops them at once. */
private fun Launcher.queued(): List<Int> = mutableListOf<Int>().also { ids ->
    CoroutineScope(Dispatchers.Unconfined).launch { model.state.collect { state -> ids += state.preferences.removing - ids.toSet() } }
}

/** Enters edit mode by holding an empty cell. */
private fun Launcher.edit() = holdTag("home-cell:0:3:5")

/** Opens Add widgets, searches for [query] and adds the first provider listed as widget [id]. */
private fun Launcher.add(query: String, id: Int = 7) {
    nextId(id)
    tap("Add widgets")
    type("widget-search", query)
    tap("Add widget")
}

/** The one hosted widget view sits where the widget's node is drawn, to the pixel. */
private fun Launcher.assertHosted(id: Int) {
    val node = checkNotNull(screen.bounds("hosted-widget:$id"))
    val holder = (0 until screen.view.childCount).map { screen.view.getChildAt(it) as ViewGroup }
        .single { it.getChildAt(0) is LauncherWidgetView }
    listOf(node.left to holder.left, node.top to holder.top, node.right to holder.right, node.bottom to holder.bottom)
        .forEach { (expected, actual) -> assertEquals(expected, actual.toFloat(), 1f) }
}

/** Drags the node tagged [tag] by ([cellsX], [cellsY]) cells of the home grid, in small steps. */
private fun Launcher.drag(tag: String, cellsX: Int, cellsY: Int) {
    val cell = checkNotNull(screen.bounds("home-cell:0:0:0"))
    val from = checkNotNull(screen.bounds(tag)).center
    val (dx, dy) = cell.width * cellsX to cell.height * cellsY
    screen.press(from.x, from.y)
    for (step in 1..8) {
        idleFor(16)
        screen.move(from.x + dx * step / 8, from.y + dy * step / 8)
    }
    screen.release(from.x + dx, from.y + dy)
    idleFor(400)
}

/** Puts widget [id] of provider [name] on Home as saved earlier, its id no longer bound. */
private fun Launcher.saved(id: Int, name: String) {
    val provider = ComponentName(PACKAGE, "$PACKAGE.$name").flattenToString()
    model.update { it.copy(home = it.home + "widget:$id", widgets = it.widgets + WidgetEntry(id, provider, 0, name, 2, 2, maxWidth = 4)) }
    idleFor()
}

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    // Search, a built-in added, providers with label, work suffix, cell size and preview, one added.
    @Test
    fun pickerSearchesAndAdds() {
        val work = UserHandle.of(10)
        shadowOf(context.getSystemService(UserManager::class.java)!!).addUserProfile(work)
        val weather = provider("Weather").apply { generatedPreviewCategories = AppWidgetProviderInfo.WIDGET_CATEGORY_HOME_SCREEN }
        manager.setWidgetPreview(weather.provider, AppWidgetProviderInfo.WIDGET_CATEGORY_HOME_SCREEN,
            RemoteViews(context.packageName, android.R.layout.simple_list_item_1).apply { setTextViewText(android.R.id.text1, "Sunny") })
        provider("Notes", work)
        allowBinding()
        val launcher = Launcher.start()
        launcher.edit()
        launcher.tapTag("remove:Clock & date")
        launcher.tap("Add widgets")
        launcher.type("widget-search", "clock")
        assertTrue(launcher.shows("Clock & date"))
        assertFalse(launcher.shows("App search") || launcher.shows("No matching widgets"))
        launcher.tapTag("add-builtin:clock")
        assertFalse(launcher.shows("Widgets"))
        assertTrue(launcher.preferences.builtins.any { it.kind == "clock" })

        launcher.tap("Add widgets")
        launcher.type("widget-search", "example")
        SampleDevice.settle({ launcher.showsTag("preview-generated") })
        assertTrue(launcher.shows("Notes · Work") && launcher.shows("Weather") && launcher.shows("2 × 2 cells"))
        assertTrue(launcher.showsTag("preview-generated"))
        launcher.nextId(7)
        launcher.type("widget-search", "weath")
        assertFalse(launcher.shows("Notes · Work"))
        launcher.tap("Add widget")
        assertEquals(listOf("Weather"), launcher.preferences.widgets.map { it.label })
        assertTrue(launcher.showsTag("hosted-widget:7"))
    }

    // Bind (asking the system), configure, place at the size the info asks, host at its cells.
    @Test
    fun addingBindsConfiguresAndHosts() {
        val info = provider("Weather", configure = true).apply { targetCellWidth = 3 }
        val launcher = Launcher.start()
        launcher.edit()
        launcher.add("weather")
        val activity = shadowOf(launcher.activity)
        val bind = activity.nextStartedActivityForResult.intent
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_BIND, bind.action)
        assertEquals(7, bind.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
        assertTrue(launcher.shows("Widget setup pending") && launcher.shows("Finish") && launcher.shows("Cancel"))
        activity.receiveResult(bind, Activity.RESULT_OK, null)
        val configure = activity.nextStartedActivityForResult.intent
        assertEquals(info.configure, configure.component)
        assertTrue(launcher.shows("Widget setup pending"))
        activity.receiveResult(configure, Activity.RESULT_OK, null)
        assertFalse(launcher.shows("Widget setup pending"))
        val placed = launcher.preferences.positions.single { it.key == "widget:7" }
        assertEquals(3 to 2, placed.width to placed.height)
        assertFalse(launcher.shows(UNAVAILABLE))
        val cell = checkNotNull(launcher.screen.bounds("home-cell:0:${placed.column}:${placed.row}"))
        assertEquals(cell.topLeft, launcher.screen.bounds("hosted-widget:7")!!.topLeft)
        launcher.assertHosted(7)
    }

    // A refused bind and Cancel end the setup and free the id; Finish places a bound widget.
    @Test
    fun setupEndsEarly() {
        provider("Weather", configure = true)
        val launcher = Launcher.start()
        val activity = shadowOf(launcher.activity)
        val queued = launcher.queued()
        launcher.edit()
        launcher.add("weather", 7)
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertFalse(launcher.shows("Widget setup pending"))
        launcher.add("weather", 8)
        launcher.tap("Cancel")
        assertFalse(launcher.shows("Widget setup pending"))
        assertEquals(listOf(7, 8), queued)
        assertTrue(launcher.preferences.widgets.isEmpty() && launcher.preferences.removing.isEmpty())

        launcher.add("weather", 9)
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE, activity.nextStartedActivityForResult.intent.action)
        launcher.tap("Finish")
        assertFalse(launcher.shows("Widget setup pending"))
        assertEquals(listOf(9), launcher.preferences.widgets.map { it.id })
    }

    // The size buttons and an edge handle resize the widget and its view; Remove deletes it.
    @Test
    fun optionsResizeAndRemove() {
        provider("Weather")
        allowBinding()
        val launcher = Launcher.start()
        launcher.edit()
        launcher.add("weather")
        launcher.tap("Weather widget options")
        assertTrue(launcher.shows("2 × 2 cells"))
        launcher.tap("Width +")
        assertEquals(3, launcher.preferences.widgets.single().width)
        launcher.assertHosted(7)
        launcher.drag("resize:widget:7:Bottom", 0, 1)
        assertEquals(3, launcher.preferences.widgets.single().height)
        launcher.assertHosted(7)
        val queued = launcher.queued()
        launcher.tap("Weather widget options")
        launcher.tapTag("remove-widget")
        assertEquals(listOf(7), queued)
        assertTrue(launcher.preferences.widgets.isEmpty() && launcher.preferences.removing.isEmpty())
        assertFalse(launcher.showsTag("hosted-widget:7"))
    }

    // Resizing keeps within the provider's limits, which follow provider changes; a blocked one says so.
    @Test
    fun resizeLimitsAndRoom() {
        val info = provider("Weather", maxWidthPx = 150)
        allowBinding()
        val launcher = Launcher.start()
        launcher.edit()
        launcher.add("weather")
        launcher.drag("resize:widget:7:Right", 2, 0)
        launcher.tap("Weather widget options")
        launcher.tap("Width +")
        assertEquals(2, launcher.preferences.widgets.single().width)

        info.maxResizeWidth = 0
        ReflectionHelpers.callInstanceMethod<Unit>(launcher.widgets.host, "onProvidersChanged")
        assertEquals(4, launcher.preferences.widgets.single().maxWidth)
        launcher.model.drop("0:com.android.calendar/com.android.calendar.MainActivity", 0, 3, 3)
        idleFor()
        launcher.drag("resize:widget:7:Right", 1, 0)
        assertEquals(3, launcher.preferences.widgets.single().width)
        launcher.tap("Weather widget options")
        launcher.tap("Width +")
        assertTrue(launcher.shows("Move nearby items to make room before resizing."))
        assertEquals(3, launcher.preferences.widgets.single().width)
    }

    // A widget whose provider is gone shows its placeholder; its dialog re-adds it once the provider is back.
    @Test
    fun unavailableWidgetReadds() {
        allowBinding()
        unlockUser()
        val launcher = Launcher.start()
        launcher.saved(9, "Weather")
        assertTrue(launcher.shows(UNAVAILABLE))
        launcher.tap("Weather widget options")
        assertTrue(launcher.shows("Widget unavailable") && launcher.shows("This provider is not currently installed."))
        assertFalse(launcher.shows("Click to re-add"))
        launcher.tap("Cancel")
        provider("Weather")
        launcher.tap("Weather widget options")
        launcher.tap("Click to re-add")
        assertFalse(launcher.shows("Widget unavailable") || launcher.shows(UNAVAILABLE))
        launcher.assertHosted(9)
    }

    // Where binding needs the user's permission, re-adding asks for it; a refusal leaves the widget unavailable.
    @Test
    @Config(shadows = [AskingAppWidgetManager::class])
    fun unavailableWidgetReaddsWithPermission() {
        unlockUser()
        val info = provider("Weather")
        val launcher = Launcher.start()
        launcher.saved(9, "Weather")
        val activity = shadowOf(launcher.activity)
        launcher.tap("Weather widget options")
        launcher.tap("Click to re-add")
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertTrue(launcher.shows(UNAVAILABLE))
        launcher.tap("Weather widget options")
        launcher.tap("Click to re-add")
        val bind = activity.nextStartedActivityForResult.intent
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_BIND, bind.action)
        shadowOf(manager).bindAppWidgetId(9, info.provider)
        activity.receiveResult(bind, Activity.RESULT_OK, null)
        assertFalse(launcher.shows(UNAVAILABLE))
        assertNull(launcher.preferences.pending)
        launcher.assertHosted(9)
    }

    // The unavailable dialog hides a widget (freeing its id) or reconfigures one whose provider has a configure step.
    @Test
    fun unavailableWidgetHidesOrReconfigures() {
        provider("Notes", configure = true)
        allowBinding()
        unlockUser()
        val launcher = Launcher.start()
        launcher.saved(9, "Weather")
        launcher.saved(11, "Notes")
        val queued = launcher.queued()
        launcher.tap("Weather widget options")
        launcher.tap("Hide widget")
        assertEquals(listOf(11), launcher.preferences.widgets.map { it.id })
        assertEquals(listOf(9), queued)
        assertTrue(launcher.preferences.removing.isEmpty())
        launcher.tap("Cancel")

        launcher.tap("Notes widget options")
        launcher.tap("Reconfigure")
        val activity = shadowOf(launcher.activity)
        val configure = activity.nextStartedActivityForResult.intent
        assertEquals(11, configure.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
        activity.receiveResult(configure, Activity.RESULT_OK, null)
        assertFalse(launcher.shows(UNAVAILABLE))
        launcher.assertHosted(11)
    }
}
