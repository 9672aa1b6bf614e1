// Stand-in for the Android-only DialogProperties(decorFitsSystemWindows = ...) form. The desktop
// DialogProperties class is kept; a dialog that does not fit the system windows is the desktop one that
// does not apply the platform insets.
@file:JvmName("AndroidDialogPropertiesStub")

package androidx.compose.ui.window

fun DialogProperties(decorFitsSystemWindows: Boolean): DialogProperties =
    DialogProperties(usePlatformInsets = decorFitsSystemWindows)
