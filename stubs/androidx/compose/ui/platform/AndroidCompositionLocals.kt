// Stand-in for Compose UI's Android-only composition locals LocalContext, LocalView and
// LocalConfiguration (absent from the desktop artifact). androidx.activity.compose.setContent provides
// them: the activity, its content view and its current configuration.
@file:JvmName("AndroidCompositionLocalsStub")

package androidx.compose.ui.platform

import android.content.Context
import android.content.res.Configuration
import android.view.View
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.staticCompositionLocalOf

val LocalContext = staticCompositionLocalOf<Context> { error("CompositionLocal LocalContext not present") }

val LocalView = staticCompositionLocalOf<View> { error("CompositionLocal LocalView not present") }

val LocalConfiguration = compositionLocalOf<Configuration> { error("CompositionLocal LocalConfiguration not present") }
