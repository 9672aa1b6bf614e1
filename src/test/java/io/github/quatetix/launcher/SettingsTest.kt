/*
 * Tests the launcher's settings page: opening and closing it, the default-home request, theme
 * chips, wallpaper links, toggles, and the column count. The Photos provider answers the picker's
 * content Uris, so a photo can be told from a video by type. Intents the launcher starts are read
 * back with nextStartedActivity, and the chosen outcome is fed in with receiveResult. Persistence
 * is checked against model.store as well as against the in-memory state.
 */
package io.github.quatetix.launcher

import android.app.Activity
import android.app.WallpaperManager
import android.app.role.RoleManager
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.provider.MediaStore
import android.provider.Settings
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.toArgb
import org.jetbrains.skia.Bitmap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Answers the photo picker's content Uris: a .mp4 name is a video, anything else a JPEG. */
class Photos : ContentProvider() {
    override fun onCreate() = true
    /**
     * Only the path's suffix decides the type; uri.path!! throws for a Uri with no path.
     */
    override fun getType(uri: Uri) = if (uri.path!!.endsWith(".mp4")) "video/mp4" else "image/jpeg"
    /**
     * The other operations return null or 0.
     */
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) = null
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private fun Launcher.openSettings() = tapTag("launcher-settings")
    private val Launcher.preferences get() = model.state.value.preferences
    /**
     * Each call takes the next started intent off the shadow's queue and fails when none is left.
     */
    private fun Launcher.nextStarted(): Intent = checkNotNull(shadowOf(activity).nextStartedActivity)

    @Test
    fun settingsPageOpensAndCloses() {
        val launcher = Launcher.start()
        launcher.openSettings()
        assertTrue(launcher.showsTag("close-settings"))
        assertTrue(launcher.shows("Aurora Launcher") && launcher.shows("Version 0.3.21"))
        launcher.tapTag("close-settings")
        assertFalse(launcher.showsTag("close-settings"))
        launcher.openSettings()
        launcher.back()
        assertFalse(launcher.showsTag("close-settings"))
        assertTrue(launcher.showsTag("launcher-settings"))
    }

    @Test
    fun defaultHomeAsksForTheRoleElseOpensHomeSettings() {
        val launcher = Launcher.start()
        val roles = shadowOf(launcher.activity.getSystemService(RoleManager::class.java))
        launcher.openSettings()
        assertTrue(launcher.shows("Make Aurora your home"))
        // No HOME role on this device: Android's home settings open instead.
        launcher.tapTag("choose-default-home")
        assertEquals(Settings.ACTION_HOME_SETTINGS, launcher.nextStarted().action)
        // Once the HOME role is available, the same tap sends a role request naming it.
        roles.addAvailableRole(RoleManager.ROLE_HOME)
        launcher.tapTag("choose-default-home")
        val request = launcher.nextStarted()
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, request.action)
        assertEquals(RoleManager.ROLE_HOME, request.getStringExtra(Intent.EXTRA_ROLE_NAME))
        // The user picks Aurora in the role dialog.
        roles.addHeldRole(RoleManager.ROLE_HOME)
        // An OK result while the role is held must make defaultHome true; settle waits until
        // loading is done before checking.
        shadowOf(launcher.activity).receiveResult(request, Activity.RESULT_OK, null)
        launcher.settle()
        assertTrue(launcher.model.state.value.defaultHome)
        assertTrue(launcher.shows("Default home app"))
    }

    private fun Launcher.background(): Int {
        // Renders the screen and samples the pixel 4 px in from the left edge at half height,
        // where the background shows.
        val bitmap = Bitmap.makeFromImage(screen.render())
        return bitmap.getColor(4, bitmap.height / 2)
    }

    @Test
    fun themeChipsSwitchColoursAtOnceAndAreKept() {
        val launcher = Launcher.start()
        launcher.openSettings()
        assertEquals(AuroraTokens.lightBackground.toArgb(), launcher.background())
        launcher.tapTag("theme:dark")
        assertEquals(AuroraTokens.darkBackground.toArgb(), launcher.background())
        // The chosen theme is written to the store at once, not only to the state.
        assertEquals("dark", launcher.model.store.read().theme)
        launcher.tapTag("theme:light")
        assertEquals(AuroraTokens.lightBackground.toArgb(), launcher.background())
        assertEquals("light", launcher.model.store.read().theme)
    }

    // Theme System follows the device's night mode, on Home and in settings; Light still wins over it.
    @Test
    @Config(qualifiers = "+night")
    fun systemThemeFollowsNightMode() {
        val launcher = Launcher.start()
        // Before settings opens, Home under night mode is dark, with luminance below 0.1.
        assertTrue(Color(launcher.background()).luminance() < .1f)
        launcher.openSettings()
        assertEquals(AuroraTokens.darkBackground.toArgb(), launcher.background())
        launcher.tapTag("theme:light")
        assertEquals(AuroraTokens.lightBackground.toArgb(), launcher.background())
    }

    @Test
    fun wallpaperLinksOpenThePickerCropScreenAndWallpaperSettings() {
        val launcher = Launcher.start()
        // Registers Photos under the photos authority that the Uris below use.
        Robolectric.setupContentProvider(Photos::class.java, "photos")
        // Android's wallpaper cropper, which takes the picked photo.
        val cropper = ComponentName("com.android.wallpapercropper", "com.android.wallpapercropper.Crop")
        shadowOf(launcher.activity.packageManager).apply {
            addActivityIfNotPresent(cropper)
            // The cropper accepts the crop action with a content Uri in the default category, so
            // an implicit crop intent resolves to it.
            addIntentFilterForActivity(
                cropper,
                IntentFilter(WallpaperManager.ACTION_CROP_AND_SET_WALLPAPER).apply {
                    addCategory(Intent.CATEGORY_DEFAULT)
                    addDataScheme("content")
                },
            )
        }
        launcher.openSettings()
        launcher.tapTag("choose-wallpaper-photo")
        val picker = launcher.nextStarted()
        assertEquals(MediaStore.ACTION_PICK_IMAGES, picker.action)
        val photo = Uri.parse("content://photos/beach.jpg")
        shadowOf(launcher.activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(photo))
        val crop = launcher.nextStarted()
        assertEquals(WallpaperManager.ACTION_CROP_AND_SET_WALLPAPER, crop.action)
        assertEquals(photo, crop.data)
        // The crop activity is granted read access to the picked Uri.
        assertTrue(crop.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // A picked video cannot be a wallpaper: the failure is shown.
        launcher.tapTag("choose-wallpaper-photo")
        shadowOf(launcher.activity).receiveResult(launcher.nextStarted(), Activity.RESULT_OK, Intent().setData(Uri.parse("content://photos/clip.mp4")))
        assertTrue(launcher.shows("Wallpaper preview could not open. Check photo access or use Wallpaper & style."))
        launcher.tap("Dismiss")
        launcher.tapTag("wallpaper-settings")
        // The Wallpaper & style link starts the platform's SET_WALLPAPER action.
        assertEquals(Intent.ACTION_SET_WALLPAPER, launcher.nextStarted().action)
    }

    @Test
    fun deviceWallpaperAndBadgeTogglesSwitchAndAreKept() {
        val launcher = Launcher.start()
        launcher.openSettings()
        launcher.tapTag("device-wallpaper")
        // Each toggle flips both the live preference and the stored value.
        assertTrue(launcher.preferences.wallpaper && launcher.model.store.read().wallpaper)
        launcher.tapTag("device-wallpaper")
        assertFalse(launcher.preferences.wallpaper || launcher.model.store.read().wallpaper)
        // Badges start enabled, and each tap updates both state and store.
        assertTrue(launcher.model.state.value.badgesEnabled)
        launcher.tapTag("app-badges")
        assertFalse(launcher.model.state.value.badgesEnabled || launcher.model.store.badgesEnabled())
        launcher.tapTag("app-badges")
        assertTrue(launcher.model.state.value.badgesEnabled && launcher.model.store.badgesEnabled())
    }

    @Test
    fun columnsKeepASeparateLayoutForEachCount() {
        val launcher = Launcher.start()
        // Keeps the 4-column placements for comparison after the switches.
        val four = launcher.preferences.positions
        launcher.openSettings()
        launcher.tapTag("columns:5")
        assertEquals(5, launcher.preferences.columns)
        // Calendar moves to the fifth column, which only the 5-column grid has.
        val calendar = launcher.model.state.value.apps.first { it.label == "Calendar" }.id
        launcher.model.drop(calendar, 0, 4, 5)
        val five = launcher.preferences.positions
        launcher.tapTag("columns:4")
        assertEquals(4, launcher.preferences.columns)
        // Switching back restores each count's own layout exactly; comparing as sets ignores list
        // order.
        assertEquals(four.toSet(), launcher.preferences.positions.toSet())
        launcher.tapTag("columns:5")
        assertEquals(five.toSet(), launcher.preferences.positions.toSet())
        // A pending widget setup blocks the change, with its message.
        launcher.model.update { it.copy(pending = PendingWidget(WidgetEntry(9, "com.example/.Clock", 0, "Clock", 2, 2), 0)) }
        launcher.tapTag("columns:4")
        assertEquals(5, launcher.preferences.columns)
        assertTrue(launcher.shows("Finish or cancel widget setup before changing the grid."))
    }
}
