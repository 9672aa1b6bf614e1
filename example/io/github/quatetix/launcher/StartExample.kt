/*
 * Runs the launcher on Robolectric as a device would. SampleDevice adds apps to the shadow
 * PackageManager and to LauncherApps, registers the mail and tasks providers, starts MainActivity
 * with a HOME intent and steps the main looper. StartExample uses these in order: it installs the
 * apps and providers, adds rows through the content resolver and then starts Home. It waits until
 * the model has finished loading and two apps carry badges, then prints the layout and saves a
 * PNG. Providers are registered before any rows go in, and all apps are installed before the
 * activity starts.
 */
package io.github.quatetix.launcher

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.IncrementalStatesInfo
import android.content.pm.LauncherActivityInfo
import android.content.pm.LauncherActivityInfoInternal
import android.content.pm.LauncherApps
import android.content.pm.PackageInfo
import android.os.Looper
import android.os.Process
import android.os.UserHandle
import androidx.activity.compose.composeScreen
import androidx.lifecycle.ViewModelProvider
import io.github.quatetix.mail.MailProvider
import io.github.quatetix.tasks.TasksProvider
import java.io.File
import java.time.LocalDate
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * The host's part of a device, played on Robolectric: installed apps that LauncherApps lists, and
 * the HOME start of MainActivity.
 */
object SampleDevice {
    /**
     * Pairs of package name and label. start() installs each pair as one app in the current user's
     * profile.
     */
    val apps = listOf(
        "com.android.dialer" to "Phone",
        "com.android.messaging" to "Messages",
        "org.chromium.browser" to "Browser",
        "com.android.camera" to "Camera",
        "com.android.calendar" to "Calendar",
        "com.android.settings" to "Settings",
        "io.github.quatetix.mail" to "Aurora Mail",
        "io.github.quatetix.tasks" to "Aurora Tasks",
    )

    /** Installs an app with one launchable activity in [user]'s profile and returns its component. */
    fun install(
        context: Context,
        packageName: String,
        label: String,
        user: UserHandle = Process.myUserHandle(),
        category: Int = ApplicationInfo.CATEGORY_UNDEFINED,
    ): ComponentName {
        // The package and its activity share this one ApplicationInfo, so both report the same
        // label, category and installed flag.
        val application = ApplicationInfo().apply {
            this.packageName = packageName
            this.category = category
            nonLocalizedLabel = label
            flags = ApplicationInfo.FLAG_INSTALLED
        }
        val activity = ActivityInfo().apply {
            this.packageName = packageName
            name = "$packageName.MainActivity"
            nonLocalizedLabel = label
            applicationInfo = application
            exported = true
        }
        shadowOf(context.packageManager).installPackage(
            PackageInfo().apply {
                this.packageName = packageName
                applicationInfo = application
                activities = arrayOf(activity)
            },
        )
        // The LauncherApps shadow takes a LauncherActivityInfo. It is built here through
        // ReflectionHelpers from an internal record that holds the activity and the user.
        val internal = LauncherActivityInfoInternal(activity, IncrementalStatesInfo(false, 1f, 0L), user)
        val info = ReflectionHelpers.callConstructor(
            LauncherActivityInfo::class.java,
            ClassParameter.from(Context::class.java, context),
            ClassParameter.from(LauncherActivityInfoInternal::class.java, internal),
        )
        // The entry is added under user, so LauncherApps lists it for that profile.
        shadowOf(context.getSystemService(LauncherApps::class.java)).addActivity(user, info)
        // For example, "com.android.camera" gives the component
        // com.android.camera/com.android.camera.MainActivity.
        return ComponentName(packageName, activity.name)
    }

    /** Starts MainActivity as Android starts a home app. */
    fun startHome(): ActivityController<MainActivity> = Robolectric.buildActivity(
        MainActivity::class.java,
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
    ).setup()

    /** Registers the Aurora Mail and Aurora Tasks stand-in providers, as if both apps were installed. */
    fun installAuroraProviders() {
        // Registering each provider under its contract authority routes resolver calls on the
        // AuroraContract URIs to these classes.
        Robolectric.setupContentProvider(MailProvider::class.java, AuroraContract.Mail.AUTHORITY)
        Robolectric.setupContentProvider(TasksProvider::class.java, AuroraContract.Tasks.AUTHORITY)
    }

    /**
     * Returns the LauncherModel kept in the activity's ViewModelStore, and creates one there if
     * the store holds none.
     */
    fun model(activity: MainActivity): LauncherModel =
        ViewModelProvider.create(activity.viewModelStore).get(LauncherModel::class)

    /** Runs the main looper while IO work finishes, until [done] holds. */
    fun settle(done: () -> Boolean = { false }, millis: Long = 3000) {
        // The do-while idles at least once, even when millis is 0. With the default done, which is
        // always false, the loop runs until the deadline. For example, millis = 500 gives about 50
        // rounds of idling and a 10 ms sleep.
        val end = System.currentTimeMillis() + millis
        do {
            // Runs the tasks posted to the main looper. The sleep after it gives IO threads time
            // to post their results.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        } while (System.currentTimeMillis() < end)
    }
}

/**
 * The start example: installs sample apps, gives Aurora Mail and Aurora Tasks (their stand-in
 * providers) some mail and tasks, starts the launcher, waits for loading and badges, prints Home
 * with its badge counts and writes the screen to target/launcher-home.png. Run by the README's
 * start command.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        // The Robolectric application serves as the context for installing apps and for the
        // content resolver.
        val context = org.robolectric.RuntimeEnvironment.getApplication()
        SampleDevice.apps.forEach { (packageName, label) -> SampleDevice.install(context, packageName, label) }
        SampleDevice.installAuroraProviders()
        val resolver = context.contentResolver
        listOf("Welcome", "Trip plans", "Invoice").forEach { MailProvider.addMail(resolver, subject = it) }
        MailProvider.addMail(resolver, read = true, subject = "Newsletter")
        // Of these two tasks, only the one due yesterday can match the badge selection, which
        // requires due <= today. The task due in a week cannot match.
        TasksProvider.addTask(resolver, LocalDate.now().minusDays(1), title = "Pay rent")
        TasksProvider.addTask(resolver, LocalDate.now().plusWeeks(1), title = "Dentist")
        val controller = SampleDevice.startHome()
        val activity = controller.get()
        val model = SampleDevice.model(activity)
        // Passes once loading is over and exactly two apps show a badge. After 3000 ms the wait
        // ends without failing, and the test prints whatever state exists then.
        SampleDevice.settle({ !model.state.value.loading && model.state.value.apps.count { it.badge > 0 } == 2 })
        // Idles for another 500 ms so that updates arriving after the condition holds are included
        // in the output.
        SampleDevice.settle(millis = 500)
        val state = model.state.value
        // Builds one lookup from id or key to a display name. With +, a later map wins when two
        // maps share a key.
        val names = state.apps.associate { it.id to it.label } +
            state.preferences.folders.associate { it.id to it.name } +
            state.preferences.builtins.associate { it.key to it.label } +
            state.preferences.widgets.associate { it.key to it.label }
        println("Aurora Home, ${state.preferences.columns} columns")
        // A dock entry with no known name is printed as its raw key.
        println("Dock: " + state.preferences.dock.joinToString { names[it] ?: it })
        state.preferences.positions.sortedWith(compareBy({ it.page }, { it.row }, { it.column })).forEach {
            println("Page ${it.page}, row ${it.row}, column ${it.column}, ${it.width}x${it.height}: ${names[it.key] ?: it.key}")
        }
        println("Badges: " + state.apps.filter { it.badge > 0 }.joinToString { "${it.label} ${it.badge}" })
        state.error?.let { println("Message: $it") }
        // The relative path resolves against the working directory of the test run.
        val file = File("target/launcher-home.png")
        activity.composeScreen.savePng(file)
        println("Screen written to ${file.absolutePath}")
    }
}
