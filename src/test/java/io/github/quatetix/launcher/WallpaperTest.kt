/*
 * Robolectric test that a newly set system wallpaper turns the launcher's wallpaper preference on
 * when Home resumes. It checks that the window's show-wallpaper flag and status-bar appearance
 * follow that preference, and that the settings screen and the theme still control the bars.
 */
package io.github.quatetix.launcher

import android.app.WallpaperManager
import android.graphics.Bitmap
import android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
import android.view.WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WallpaperTest {
    @Test
    fun aNewHomeWallpaperTurnsDeviceWallpaperOnAndBarsFollow() {
        val launcher = Launcher.start()
        val controller = launcher.controller!!
        val window = launcher.activity.window
        fun wallpaperOn() = launcher.model.state.value.preferences.wallpaper
        // Kotlin's named infix and binds tighter than !=, so each check masks the flag before
        // comparing with zero.
        fun showsWallpaper() = window.attributes.flags and FLAG_SHOW_WALLPAPER != 0
        fun lightBars() = window.insetsController!!.systemBarsAppearance and APPEARANCE_LIGHT_STATUS_BARS != 0
        assertFalse(wallpaperOn() || showsWallpaper())
        assertTrue(lightBars())
        // The user applies a new Home wallpaper elsewhere and comes back to Home.
        WallpaperManager.getInstance(launcher.activity)
            .setBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), null, true, WallpaperManager.FLAG_SYSTEM)
        // Pausing and resuming is how the test returns to Home, and idleFor gives the launcher
        // time to pick up the new wallpaper before the checks.
        controller.pause().resume()
        idleFor(100)
        assertTrue(wallpaperOn() && showsWallpaper())
        assertFalse(lightBars())
        // Settings over the wallpaper keep the light theme's bars; turned off, the same wallpaper stays off.
        launcher.tapTag("launcher-settings")
        assertTrue(lightBars())
        launcher.tapTag("device-wallpaper")
        controller.pause().resume()
        idleFor(100)
        assertFalse(wallpaperOn() || showsWallpaper())
        launcher.tapTag("theme:dark")
        assertFalse(lightBars())
    }
}
