/*
 * Renders one home-screen widget in Compose. It asks the controller for the widget's host view and
 * shows a placeholder card when there is no view. The view is remembered per entry and controller,
 * and it gets hold and drag listeners while it is shown. It is resized whenever the committed size
 * or the background brightness changes. In edit mode, and for the placeholder, a tinted, bordered
 * overlay on top takes drag, hold and menu gestures.
 */
package io.github.quatetix.launcher

import android.appwidget.AppWidgetHostView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

// Hosts one home-screen widget view, or a placeholder card when the provider is unavailable.
@Composable
private fun HostedWidget(
    entry: WidgetEntry,
    controller: WidgetHostController?,
    editing: Boolean,
    drag: HomeDrag,
    modifier: Modifier,
    onMenu: () -> Unit,
    onHold: () -> Unit,
    committedSize: Pair<Float, Float>
) {
    val colors = MaterialTheme.colorScheme
    // Keyed on entry id and controller, so recomposition reuses the same view. A null controller,
    // or a null result from view(), leads to the placeholder branch.
    val view: AppWidgetHostView? = remember(entry.id, controller) { controller?.view(entry) }
    // Holding onHold in updated state lets the listener below always call the newest lambda
    // without restarting the effect.
    val holdState = rememberUpdatedState(onHold)
    // Changing the view or drag runs onDispose first, which clears the old listeners, before new
    // ones are set. Drag is captured directly, which is why it is a key.
    DisposableEffect(view, drag) {
        (view as? LauncherWidgetView)?.setOnHeld { holdState.value() }
        (view as? LauncherWidgetView)?.setOnDrag { offset ->
            onWidgetDrag(drag, entry, offset)
        }
        onDispose {
            (view as? LauncherWidgetView)?.setOnHeld(null)
            (view as? LauncherWidgetView)?.setOnDrag(null)
            (view as? LauncherWidgetView)?.removeFromParent()
        }
    }
    // A background luminance above 0.5 counts as light. For example, 0.8 gives true and 0.3 gives
    // false.
    val lightBackground = colors.background.luminanceValue() > .5f
    LaunchedEffect(view, committedSize, lightBackground) {
        // Both committed dimensions must be positive, so an unmeasured (0, 0) size never reaches
        // the controller.
        if (view != null && committedSize.first > 0f && committedSize.second > 0f)
            controller?.size(view, committedSize.first, committedSize.second, lightBackground)
    }
    val shape = RoundedCornerShape(20.dp)
    Box(
        modifier = modifier
            .clip(shape)
            .testTag("hosted-widget:${entry.id}"),
        contentAlignment = Alignment.TopStart
    ) {
        if (view != null) {
            // factory hands back the remembered view rather than building one. update re-applies
            // the light-background flag on each recomposition.
            AndroidView(
                factory = { view },
                modifier = Modifier.fillMaxSize(),
                update = { it.setOnLightBackground(colors.background.luminanceValue() > .5f) }
            )
        } else {
            Surface(modifier = Modifier.fillMaxSize(), color = colors.surface) {
                Column(
                    modifier = Modifier.padding(12.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(entry.label)
                    Text(
                        "Provider unavailable · unlock profile or add again",
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
        // Outside edit mode a hosted view handles its own gestures; edit mode and placeholder cards
        // get a draggable overlay.
        if (editing || view == null) {
            // The overlay routes drag and hold through homeDraggable with the entry's key, and a
            // tap opens the menu.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(colors.primary.copy(alpha = 0.08f))
                    .border(1.dp, colors.primary, shape)
                    .homeDraggable(
                        drag = drag,
                        key = entry.key,
                        label = entry.label,
                        onOpen = onMenu,
                        onHold = onHold
                    )
                    .semantics { contentDescription = "${entry.label} widget options" }
            )
        }
    }
}
