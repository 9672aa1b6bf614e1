/*
 * Robolectric tests that start the launcher against a shadowed LauncherApps and check app
 * discovery, the saved Home workspace and launching. Each test sets RecordingLauncherApps' shared
 * switches (failing packages, unreadable profiles, a forced load failure and a gate latch), then
 * starts a Launcher and reads the model's state flow and the rendered screen. State that updates
 * asynchronously is read only after settle or idleFor.
 */
package io.github.quatetix.launcher

import android.content.ComponentName
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.LauncherActivityInfo
import android.content.pm.LauncherApps
import android.content.pm.UserInfo
import android.os.UserHandle
import android.os.UserManager
import androidx.activity.compose.composeScreen
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLauncherApps
import org.robolectric.shadows.ShadowUserManager

private val context: Context get() = RuntimeEnvironment.getApplication()
/**
 * Builds an app id as serial, colon, package, slash, activity. For example,
 * id("com.android.dialer") gives "0:com.android.dialer/com.android.dialer.MainActivity". An app in
 * another profile needs that profile's serial number instead of the default 0.
 */
private fun id(packageName: String, serial: Long = 0) = "$serial:$packageName/$packageName.MainActivity"

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingLauncherApps::class])
class StartAppsTest {
    /**
     * Runs before and after each test so that switches one test sets never leak into the next. A
     * latch with count zero lets any wait on the gate return at once.
     */
    @Before
    @After
    fun clean() {
        RecordingLauncherApps.run { failing.clear(); unreadable.clear(); loadFails = false; gate = CountDownLatch(0) }
    }

    private fun spinning(launcher: MainActivity) = launcher.composeScreen.run {
        render()
        nodes().any { it.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo) != null }
    }

    @Test
    fun startShowsSpinnerThenFailureDialogAndRefreshLoadsAgain() {
        SampleDevice.apps.forEach { (packageName, label) -> SampleDevice.install(context, packageName, label) }
        RecordingLauncherApps.loadFails = true
        // The test relies on the load waiting on this gate: the spinner is asserted before
        // countDown and must be gone after it.
        RecordingLauncherApps.gate = CountDownLatch(1)
        val launcher = Launcher(SampleDevice.startHome().get())
        assertTrue(spinning(launcher.activity))
        RecordingLauncherApps.gate.countDown()
        launcher.settle()
        assertFalse(spinning(launcher.activity))
        assertTrue(launcher.shows("Something went wrong"))
        assertTrue(launcher.shows("Apps could not be loaded. Try again."))
        assertTrue(launcher.shows("Dismiss"))
        RecordingLauncherApps.loadFails = false
        launcher.tap("Refresh")
        SampleDevice.settle({ launcher.model.state.value.apps.isNotEmpty() })
        assertFalse(launcher.shows("Something went wrong"))
        assertEquals(8, launcher.model.state.value.apps.size)
        assertTrue(launcher.shows("Calendar"))
    }

    @Test
    fun discoveryListsEveryProfileSortedWithFlags() {
        val users = shadowOf(context.getSystemService(UserManager::class.java))
        users.addProfile(0, 10, "Work", ShadowUserManager.FLAG_MANAGED_PROFILE or UserInfo.FLAG_QUIET_MODE)
        users.addProfile(0, 11, "Locked", ShadowUserManager.FLAG_MANAGED_PROFILE)
        val work = UserHandle.of(10)
        RecordingLauncherApps.unreadable += UserHandle.of(11)
        SampleDevice.install(context, "com.example.locked", "Hidden", UserHandle.of(11))
        SampleDevice.install(context, "com.example.mail", "Mail", work)
        // The lowercase label checks case-insensitive ordering. Plain string order would put
        // "chess" after "Settings", but the expected list is Camera, chess, Mail, Settings.
        SampleDevice.install(context, "com.example.chess", "chess", category = ApplicationInfo.CATEGORY_GAME)
        // The launcher's own package is installed too, yet it is missing from the expected labels,
        // as is Hidden from the unreadable profile.
        SampleDevice.install(context, context.packageName, "Aurora Launcher")
        val launcher = Launcher.start(listOf("com.android.settings" to "Settings", "com.android.camera" to "Camera"))
        val apps = launcher.model.state.value.apps
        assertEquals(listOf("Camera", "chess", "Mail", "Settings"), apps.map { it.label })
        assertTrue(apps.all { (it.icon?.width ?: 0) > 0 })
        assertEquals(listOf("Other", "Games", "Other", "Utilities"), apps.map { it.category })
        val serial = context.getSystemService(UserManager::class.java)!!.getSerialNumberForUser(work)
        // Mail is in the quiet-mode work profile, so it is the only app flagged both work and
        // paused. Its id carries that profile's serial rather than 0.
        assertEquals(listOf(id("com.example.mail", serial)), apps.filter { it.work && it.paused }.map { it.id })
        assertEquals(1, apps.count { it.work })
        assertTrue(launcher.shows("Some profile apps are unavailable. Unlock the profile and refresh apps."))
    }

    @Test
    fun firstStartSeedsAndSavesHomeSecondStartReadsItBack() {
        val first = Launcher.start()
        val seeded = first.model.state.value.preferences
        // With no saved workspace, the first start seeds a dock of four apps and a Home of two
        // built-ins followed by four apps, all as ids in the primary profile.
        assertEquals(listOf("com.android.dialer", "com.android.messaging", "org.chromium.browser", "com.android.camera").map { id(it) }, seeded.dock)
        assertEquals(
            listOf("builtin:clock", "builtin:search") +
                listOf("io.github.quatetix.tasks", "io.github.quatetix.mail", "com.android.calendar", "com.android.settings").map { id(it) },
            seeded.home,
        )
        val saved = context.getSharedPreferences("launcher", Context.MODE_PRIVATE).getString("workspace", null)
        assertEquals(seeded, workspaceFromJson(saved!!))
        assertTrue(first.shows("Aurora Mail"))
        // The second start sees a new app, Contacts, but reads the saved workspace back instead of
        // seeding again, so Contacts is not placed on Home.
        val second = Launcher.start(listOf("com.android.contacts" to "Contacts"))
        assertEquals(seeded, second.model.state.value.preferences)
        assertFalse(second.shows("Contacts"))
    }

    @Test
    fun damagedWorkspaceIsRecoveredFromBackup() {
        val first = Launcher.start()
        first.model.setTheme("dark")
        // The expected state is the seeded Home with the system theme, so the dark theme set just
        // above is not part of what gets recovered.
        val seeded = first.model.state.value.preferences.copy(theme = "system")
        // Overwrites the workspace with truncated JSON. Because commit writes synchronously, the
        // damage is in place before the second start reads it.
        context.getSharedPreferences("launcher", Context.MODE_PRIVATE).edit().putString("workspace", "{\"version\":4,").commit()
        val second = Launcher.start(emptyList())
        assertEquals(seeded, second.model.state.value.preferences)
        assertTrue(second.shows("Recovered the previous saved Home after a damaged settings file."))
        assertTrue(second.shows("Calendar"))
    }

    @Test
    fun removedPackageLeavesHomeDockFoldersAndRecentAddedOneAppears() {
        val launcher = Launcher.start()
        val model = launcher.model
        assertNotNull(model.addAppsToFolder(listOf(id("com.android.settings"), id("io.github.quatetix.mail")), null, "Work"))
        launcher.tap("Calendar")
        launcher.tapTag("home-item:${id("com.android.dialer")}")
        // Recents are recorded once Home shows again, newest first: the dialer was tapped last, so
        // it comes before the calendar.
        model.returnedHome()
        assertEquals(listOf(id("com.android.dialer"), id("com.android.calendar")), model.state.value.recent)
        val gone = listOf("com.android.calendar", "com.android.dialer", "com.android.settings")
        gone.forEach(RecordingLauncherApps::uninstall)
        // Removals arrive asynchronously, so waiting for the app count to reach 5 shows that all
        // three uninstalls were applied.
        SampleDevice.settle({ model.state.value.apps.size == 5 })
        val state = model.state.value
        // Collects every place an app id can remain (Home, dock, folders, recents and the app
        // list) to prove that none of the removed ids are left.
        val kept = state.preferences.run { home + dock + folders.flatMap { it.apps } } + state.recent + state.apps.map { it.id }
        assertTrue(kept.none { it in gone.map(::id) })
        assertEquals(listOf(id("io.github.quatetix.mail")), state.preferences.folders.single().apps)
        assertFalse(launcher.shows("Calendar"))
        SampleDevice.install(context, "com.example.notes", "Notes")
        shadowOf(context.getSystemService(LauncherApps::class.java)).notifyPackageAdded("com.example.notes")
        SampleDevice.settle({ model.state.value.apps.any { it.id == id("com.example.notes") && it.label == "Notes" } })
        assertEquals(6, model.state.value.apps.size)
    }

    @Test
    fun tappingATileStartsItAndRecordsItWhenHomeShowsAgain() {
        val launcher = Launcher.start()
        val controller = launcher.controller!!
        launcher.tap("Calendar")
        // The tap starts the calendar activity through LauncherApps at once, but recents stay
        // empty until Home comes back.
        assertEquals(listOf(ComponentName("com.android.calendar", "com.android.calendar.MainActivity")), RecordingLauncherApps.get().started)
        assertEquals(emptyList<String>(), launcher.model.state.value.recent)
        // Takes the activity through leaving and returning to Home. The recent entry shows in
        // state after this, while the persisted store catches up later, hence the settle before
        // reading it.
        controller.pause().stop().restart().start().resume()
        idleFor()
        assertEquals(id("com.android.calendar"), launcher.model.state.value.recent.first())
        SampleDevice.settle({ launcher.model.store.recent().isNotEmpty() })
        assertEquals(listOf(id("com.android.calendar")), launcher.model.store.recent())
        launcher.tap("Search apps")
        launcher.holdTag("drawer-${id("com.android.calendar")}")
        launcher.tap("App info")
        assertEquals(RecordingLauncherApps.get().started, RecordingLauncherApps.get().details)
    }

    @Test
    fun pausedProfileAndFailedStartShowTheirMessages() {
        shadowOf(context.getSystemService(UserManager::class.java))
            .addProfile(0, 10, "Work", ShadowUserManager.FLAG_MANAGED_PROFILE or UserInfo.FLAG_QUIET_MODE)
        SampleDevice.install(context, "com.example.mail", "Acme Work", UserHandle.of(10))
        // Browser is listed as failing, and the test expects a tap on its tile to show the
        // unavailable message rather than start anything.
        RecordingLauncherApps.failing += "org.chromium.browser"
        val launcher = Launcher.start()
        val work = launcher.model.state.value.apps.first { it.work }
        launcher.tapTag("home-item:${id("org.chromium.browser")}")
        assertTrue(launcher.shows("Browser is unavailable. Refreshing apps…"))
        launcher.tap("Dismiss")
        launcher.tap("Search apps")
        launcher.tapTag("drawer-${work.id}")
        assertTrue(launcher.shows("This profile is paused. Resume it in Android Settings."))
        assertEquals(emptyList<ComponentName>(), RecordingLauncherApps.get().started)
    }
}
