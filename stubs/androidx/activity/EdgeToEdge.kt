// Stand-in for androidx.activity.enableEdgeToEdge and androidx.activity.SystemBarStyle, an Android-only
// library no registry here serves. Only the members this project calls: the window draws behind the
// system bars, the bars get the style's scrim colour and light or dark icons.
package androidx.activity

import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.WindowInsetsController
import android.view.WindowManager

class SystemBarStyle private constructor(
    private val lightScrim: Int,
    private val darkScrim: Int,
    internal val detectDarkMode: (Resources) -> Boolean,
) {
    internal fun scrim(dark: Boolean) = if (dark) darkScrim else lightScrim

    companion object {
        /** Light or dark following [detectDarkMode], by default the system's night mode. */
        fun auto(
            lightScrim: Int,
            darkScrim: Int,
            detectDarkMode: (Resources) -> Boolean = {
                it.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
            },
        ) = SystemBarStyle(lightScrim, darkScrim, detectDarkMode)
    }
}

private val DefaultLightScrim = Color.argb(0xE6, 0xFF, 0xFF, 0xFF)
private val DefaultDarkScrim = Color.argb(0x80, 0x1B, 0x1B, 0x1B)

@Suppress("DEPRECATION")
fun ComponentActivity.enableEdgeToEdge(
    statusBarStyle: SystemBarStyle = SystemBarStyle.auto(Color.TRANSPARENT, Color.TRANSPARENT),
    navigationBarStyle: SystemBarStyle = SystemBarStyle.auto(DefaultLightScrim, DefaultDarkScrim),
) {
    val resources = window.decorView.resources
    val statusDark = statusBarStyle.detectDarkMode(resources)
    val navigationDark = navigationBarStyle.detectDarkMode(resources)
    window.statusBarColor = statusBarStyle.scrim(statusDark)
    window.navigationBarColor = navigationBarStyle.scrim(navigationDark)
    window.isStatusBarContrastEnforced = false
    window.isNavigationBarContrastEnforced = false
    // Light bars carry dark icons and the other way round.
    if (Build.VERSION.SDK_INT >= 30) {
        window.setDecorFitsSystemWindows(false)
        window.attributes = window.attributes.apply {
            layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
        }
        window.insetsController?.setSystemBarsAppearance(
            (if (statusDark) 0 else WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS) or
                (if (navigationDark) 0 else WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS),
            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
        )
    } else {
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
            (if (statusDark) 0 else View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) or
            (if (navigationDark) 0 else View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR)
    }
}
