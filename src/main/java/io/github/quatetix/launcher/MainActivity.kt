/*
 * Hosts the launcher's Compose UI and connects it to Android's home role, wallpaper and app
 * widgets. onCreate builds the WidgetHostController and hands LauncherApp remembered callbacks
 * that launch activity-result contracts, whose handlers report back to LauncherModel through
 * refresh, observeWallpaper or report. onStart and onStop pair up widget hosting, badge visibility
 * and the wallpaper colour listener, and onResume rechecks the wallpaper and refreshes on every
 * return to the foreground. A home intent delivered to the running activity bumps homeRequest,
 * which LauncherApp receives as Compose state.
 */
package io.github.quatetix.launcher

import android.app.WallpaperManager
import android.app.role.RoleManager
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import io.github.quatetix.shared.wallpaper.currentHomeWallpaperId
import io.github.quatetix.shared.wallpaper.photoWallpaperIntent
import io.github.quatetix.shared.wallpaper.wallpaperSettingsIntent

class MainActivity : ComponentActivity() {
    private val model: LauncherModel by viewModels()
    private lateinit var widgets: WidgetHostController
    /**
     * Compose snapshot state, so each increment from onNewIntent recomposes LauncherApp with the
     * new count.
     */
    private var homeRequest by mutableIntStateOf(0)
    private val chooseHome = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { model.refresh() }
    private val wallpaperManager by lazy { WallpaperManager.getInstance(this) }
    /**
     * The bitwise test ignores colour changes that do not include the system (home) wallpaper,
     * such as lock-screen-only changes.
     */
    private val wallpaperColors = WallpaperManager.OnColorsChangedListener { _, which ->
        if (which and WallpaperManager.FLAG_SYSTEM != 0) checkWallpaper()
    }
    private val previewWallpaper = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { checkWallpaper() }
    private val wallpaperSettings = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { checkWallpaper() }
    /**
     * The picker yields null when the user backs out, so nothing happens then, and a preview
     * launch failure is reported through the model instead of crashing.
     */
    private val chooseWallpaperPhoto =
        registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
            if (uri != null) {
                try {
                    previewWallpaper.launch(photoWallpaperIntent(this, uri))
                } catch (_: Exception) {
                    model.report("Wallpaper preview could not open. Check photo access or use Wallpaper & style.")
                }
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created before setContent and onStart because both use this lateinit field.
        widgets = WidgetHostController(this, model)
        enableEdgeToEdge()
        // A transparent window background lets the wallpaper show through once FLAG_SHOW_WALLPAPER
        // is added.
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setContent {
            // Keyed on the activity so the same lambda instances survive recomposition.
            val setHome = remember(this@MainActivity) { {
                val roleManager = getSystemService(RoleManager::class.java)!!
                // Asks for the home role only when it exists and is not yet held. If this launcher
                // already holds it, the home settings screen opens instead.
                val intent =
                    if (roleManager.isRoleAvailable(RoleManager.ROLE_HOME) &&
                        !roleManager.isRoleHeld(RoleManager.ROLE_HOME)
                    ) {
                        roleManager.createRequestRoleIntent(RoleManager.ROLE_HOME)
                    } else {
                        Intent(Settings.ACTION_HOME_SETTINGS)
                    }
                chooseHome.launch(intent)
            } }
            val showWallpaper = remember(this@MainActivity) { { enabled: Boolean ->
                if (enabled) window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER)
                else window.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER)
            } }
            // The detectDarkMode lambda returns the caller's flag, so the bar icon style follows
            // the UI theme rather than the system theme.
            val edgeToEdge = remember(this@MainActivity) { { dark: Boolean ->
                enableEdgeToEdge(
                    statusBarStyle = SystemBarStyle.auto(Color.TRANSPARENT, Color.TRANSPARENT) { dark },
                    navigationBarStyle = SystemBarStyle.auto(Color.TRANSPARENT, Color.TRANSPARENT) { dark },
                )
            } }
            val pickWallpaperPhoto = remember(this@MainActivity) { {
                chooseWallpaperPhoto.launch(
                    PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                )
            } }
            val chooseWallpaperStyle = remember(this@MainActivity) { this@MainActivity::openWallpaperSettings }
            LauncherApp(
                model = model,
                homeRequest = homeRequest,
                onDefault = setHome,
                onWallpaper = showWallpaper,
                onBars = edgeToEdge,
                widgets = widgets,
                onChooseWallpaperPhoto = pickWallpaperPhoto,
                onWallpaperSettings = chooseWallpaperStyle,
            )
        }
    }

    override fun onStart() {
        super.onStart()
        widgets.start()
        model.badgesVisible(true)
        // The main-looper handler makes checkWallpaper run on the UI thread.
        wallpaperManager.addOnColorsChangedListener(
            wallpaperColors,
            Handler(Looper.getMainLooper()),
        )
    }

    /**
     * Teardown mirrors onStart, so the listener and widget hosting are active only while the
     * activity is visible.
     */
    override fun onStop() {
        model.badgesVisible(false)
        wallpaperManager.removeOnColorsChangedListener(wallpaperColors)
        widgets.stop()
        super.onStop()
    }

    @Deprecated("Android widget configuration uses the platform activity-result API")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The widget controller handles its own request codes and returns true. Any other result
        // goes to the superclass.
        if (!widgets.result(requestCode, resultCode)) super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onResume() {
        super.onResume()
        model.returnedHome()
        // Covers wallpaper changes made while stopped, when the colour listener was unregistered.
        checkWallpaper()
        model.refresh()
    }

    /** Runs the next step of the pending widget setup: its bind permission or configure activity. */
    fun startWidgetSetup() = widgets.startSetup()

    private fun checkWallpaper() {
        model.observeWallpaper(currentHomeWallpaperId(this))
    }

    private fun openWallpaperSettings() {
        try {
            wallpaperSettings.launch(wallpaperSettingsIntent())
        } catch (_: Exception) {
            model.report("Android’s wallpaper settings are unavailable on this device or profile.")
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so getIntent returns the latest one. A home press while
        // already running moves homeRequest from 0 to 1, and so on.
        setIntent(intent)
        if (intent.hasCategory(Intent.CATEGORY_HOME)) homeRequest += 1
    }
}
