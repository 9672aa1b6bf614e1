/*
 * Tests launcher badges. Counts are read from the Aurora Mail and Tasks content providers and
 * shown on Home tiles and folder tiles. They disappear when badges are switched off and are
 * withheld for work-profile and paused apps. Most tests seed the sample providers, start a
 * Launcher, and wait with SampleDevice.settle for the expected accessibility text. One test drives
 * LauncherBadges directly against a provider whose count and failure are set in static fields. It
 * records every map the callback emits to check which failures keep the last count and which drop
 * the entry.
 */
package io.github.quatetix.launcher

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.UserHandle
import android.os.UserManager
import io.github.quatetix.launcher.AuroraContract.MAIL_PACKAGE
import io.github.quatetix.launcher.AuroraContract.TASKS_PACKAGE
import io.github.quatetix.mail.MailProvider
import io.github.quatetix.tasks.TasksProvider
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BadgesTest {
    private val context get() = RuntimeEnvironment.getApplication()
    private val resolver get() = context.contentResolver

    /** Home's Mail and Tasks tiles show their counts, follow changes, and go when badges are off. */
    @Test
    fun homeTilesShowMailAndTaskCounts() {
        SampleDevice.installAuroraProviders()
        // Only the two unread inbox messages are expected to count. The read one and the archived
        // one do not, so the label reads 2 pending.
        val unread = MailProvider.addMail(resolver)
        MailProvider.addMail(resolver)
        MailProvider.addMail(resolver, read = true)
        MailProvider.addMail(resolver, mailbox = "archive")
        val today = LocalDate.now()
        // The task two days overdue and the one due today are expected to count, giving 2 pending.
        // Tomorrow's task, the undated one and the finished one do not count.
        val overdue = TasksProvider.addTask(resolver, today.minusDays(2))
        TasksProvider.addTask(resolver, today)
        TasksProvider.addTask(resolver, today.plusDays(1))
        TasksProvider.addTask(resolver, null)
        TasksProvider.addTask(resolver, today.minusDays(1), done = true)

        val launcher = Launcher.start()
        SampleDevice.settle({ launcher.shows("Aurora Mail, 2 pending") })
        assertTrue(launcher.showsTag("app-badge:Aurora Mail"))
        assertTrue(launcher.shows("Aurora Tasks, 2 pending"))

        // Reading one mail and finishing the overdue task should bring both labels to 1 pending
        // once the providers report the change.
        MailProvider.markRead(resolver, unread)
        TasksProvider.finishTask(resolver, overdue)
        SampleDevice.settle({ launcher.shows("Aurora Mail, 1 pending") && launcher.shows("Aurora Tasks, 1 pending") })
        assertTrue(launcher.shows("Aurora Tasks, 1 pending"))

        // Badges off in settings: no badge on Home any more, and the providers are no longer watched.
        val watching = { shadowOf(resolver).getContentObservers(AuroraContract.Mail.MESSAGES).isNotEmpty() }
        assertTrue(watching())
        // Tapping the app-badges toggle in launcher settings and going back turns badges off. The
        // second round below turns them back on.
        launcher.tapTag("launcher-settings")
        launcher.tapTag("app-badges")
        launcher.back()
        SampleDevice.settle(millis = 300)
        assertFalse(watching())
        assertFalse(launcher.showsTag("app-badge:Aurora Mail"))
        assertFalse(launcher.showsTag("app-badge:Aurora Tasks"))
        launcher.tapTag("launcher-settings")
        launcher.tapTag("app-badges")
        launcher.back()
        SampleDevice.settle({ launcher.shows("Aurora Mail, 1 pending") })
        assertTrue(launcher.showsTag("app-badge:Aurora Tasks"))
    }

    /** Work-profile and paused apps never get a badge, even for a counting package; a folder tile sums its apps. */
    @Suppress("DEPRECATION")
    @Test
    fun workAndPausedAppsNeverBadgedAndFolderSumsItsApps() {
        SampleDevice.installAuroraProviders()
        // Three unread mails and one task due today are expected to give the main-profile apps
        // badges of 3 and 1.
        repeat(3) { MailProvider.addMail(resolver) }
        TasksProvider.addTask(resolver, LocalDate.now())
        val users = shadowOf(context.getSystemService(UserManager::class.java))
        val work = UserHandle.of(10)
        val paused = UserHandle.of(11)
        users.addUserProfile(work)
        users.addUserProfile(paused)
        // A managed profile in quiet mode (UserInfo.FLAG_MANAGED_PROFILE or FLAG_QUIET_MODE).
        users.addProfile(0, 11, "Paused", 0x20 or 0x80)
        SampleDevice.install(context, MAIL_PACKAGE, "Aurora Mail", work)
        SampleDevice.install(context, MAIL_PACKAGE, "Aurora Mail", paused)
        SampleDevice.install(context, TASKS_PACKAGE, "Aurora Tasks", paused)

        val launcher = Launcher.start()
        val model = launcher.model
        // Waits until the main-profile Mail count of 3 has landed before comparing every badge.
        SampleDevice.settle({ model.state.value.apps.any { it.badge == 3 } })
        // Keys join the package and the user id, so the same package in profiles 0, 10 and 11
        // stays separate. The copies in 10 and 11 must read 0.
        val badges = model.state.value.apps.filter { it.component.packageName.startsWith("io.github.quatetix") }
            .associate { "${it.component.packageName}@${it.user.identifier}" to it.badge }
        assertEquals(
            mapOf("$MAIL_PACKAGE@0" to 3, "$TASKS_PACKAGE@0" to 1, "$MAIL_PACKAGE@10" to 0,
                "$MAIL_PACKAGE@11" to 0, "$TASKS_PACKAGE@11" to 0),
            badges,
        )
        assertTrue(model.state.value.apps.first { it.user == paused }.paused)

        val members = model.state.value.apps.filter { it.component.packageName.startsWith("io.github.quatetix") }
        // A folder of all five Aurora entries shows 4: 3 plus 1 from the main profile and 0 from
        // the others.
        model.addAppsToFolder(members.map { it.id }, null, "Aurora")
        assertTrue(launcher.shows("Aurora, 4 pending"))
    }

    /** BadgeRead: a count, a refusal or missing provider (no entry), a passing failure (keeps the count, retries). */
    @Test
    fun failedReadsGiveNoBadgeOrKeepTheLastCount() {
        // Aurora Mail answers through the test's provider; Aurora Tasks is not installed.
        Robolectric.setupContentProvider(ChangingMail::class.java, AuroraContract.Mail.AUTHORITY)
        val seen = mutableListOf<Map<String, Int>>()
        val scope = CoroutineScope(Dispatchers.Main)
        val badges = LauncherBadges(context, scope) { seen += it }
        // read runs an action and waits until the callback has fired once more, then returns the
        // newest map. The default action is a refresh.
        fun read(then: () -> Unit = badges::refresh): Map<String, Int> {
            val before = seen.size
            then()
            SampleDevice.settle({ seen.size > before })
            return seen.last()
        }
        ChangingMail.count = 3
        // Turning badges on triggers the first read, which returns 3.
        assertEquals(mapOf(MAIL_PACKAGE to 3), read { badges.active(true) })
        ChangingMail.failure = IllegalStateException("database is locked")
        // IllegalStateException is a passing failure, so the map keeps the last count of 3.
        assertEquals(mapOf(MAIL_PACKAGE to 3), read())
        ChangingMail.failure = null
        ChangingMail.count = 5
        // No refresh is called here: idling for 5 seconds alone yields a new read of 5, so the
        // failed read was retried on its own.
        assertEquals(mapOf(MAIL_PACKAGE to 5), read { idleFor(5_000) })
        ChangingMail.failure = SecurityException("not exported")
        // SecurityException and IllegalArgumentException count as refusals. The mail entry is
        // dropped, which leaves an empty map.
        assertEquals(emptyMap<String, Int>(), read())
        ChangingMail.failure = IllegalArgumentException("unknown uri")
        assertEquals(emptyMap<String, Int>(), read())

        // Inactive: neither a change nor a refresh reads.
        ChangingMail.failure = null
        badges.active(false)
        val reads = seen.size
        // After active(false), neither a change notification nor a refresh may add another map to
        // seen.
        resolver.notifyChange(AuroraContract.Mail.MESSAGES, null)
        badges.refresh()
        SampleDevice.settle(millis = 300)
        assertEquals(reads, seen.size)
        // Cancels the scope, which ends the work LauncherBadges started in it.
        scope.cancel()
    }

    @Test
    fun labelsCapAndFoldersSumKnownApps() {
        // badgeLabel caps at 99, so 100 and 2500 both read 99+.
        assertEquals(listOf("1", "99", "99+", "99+"), listOf(1, 99, 100, 2500).map(::badgeLabel))
        val app = { id: String, badge: Int ->
            AppEntry(id, id, android.content.ComponentName("p.$id", "p.$id.Main"), UserHandle.of(0), false, false, null, badge = badge)
        }
        val folder = FolderEntry("folder:1", "F", listOf("a", "b", "gone"))
        // folderBadge sums the badges of member ids found among the apps: a (2) + b (5) = 7. gone
        // has no app, and c is not a member.
        assertEquals(7, folderBadge(folder, listOf(app("a", 2), app("b", 5), app("c", 9))))
    }

    /** Aurora Mail's provider answering a count, or failing as [failure] says. */
    class ChangingMail : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor {
            failure?.let { throw it }
            // Answers every query with one COUNT(*) row holding the current count.
            return MatrixCursor(arrayOf("COUNT(*)")).apply { addRow(arrayOf(ChangingMail.count)) }
        }
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun getType(uri: Uri): String? = null

        companion object {
            @Volatile var count = 0
            @Volatile var failure: RuntimeException? = null
        }
    }
}
