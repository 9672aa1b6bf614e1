// Stand-in for androidx.activity.compose.BackHandler, an Android-only library no registry here serves.
// While composed it registers with the navigation-event dispatcher that setContent provides (the
// activity's); the latest registered enabled handler, Compose dialogs and sheets included, gets Back.
package androidx.activity.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.navigationevent.NavigationEventHandler
import androidx.navigationevent.NavigationEventInfo
import androidx.navigationevent.compose.LocalNavigationEventDispatcherOwner

@Composable
fun BackHandler(enabled: Boolean = true, onBack: () -> Unit) {
    val currentOnBack by rememberUpdatedState(onBack)
    val handler = remember {
        object : NavigationEventHandler<NavigationEventInfo>(NavigationEventInfo.None, enabled) {
            override fun onBackCompleted() = currentOnBack()
        }
    }
    SideEffect { handler.isBackEnabled = enabled }
    val dispatcher = checkNotNull(LocalNavigationEventDispatcherOwner.current) {
        "BackHandler needs a NavigationEventDispatcherOwner; setContent provides the activity"
    }.navigationEventDispatcher
    DisposableEffect(dispatcher, handler) {
        dispatcher.addHandler(handler)
        onDispose { handler.remove() }
    }
}
