package io.github.quatetix.launcher

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each lambda is created once and reused, so the RowScope content slots it fills can skip
 * rebuilding their label on recomposition. The RowScope receiver fits a Row-based content slot,
 * such as a button's.
 */
internal object `ComposableSingletons$HomeScreenKt` {
    /**
     * Labels are fixed literals, not string resources, so they do not follow the device locale.
     */
    internal val widgetsText: @Composable RowScope.() -> Unit = {
        Text(
          text = "Widgets",
        )
    }

    internal val newFolderText: @Composable RowScope.() -> Unit = {
        Text(
          text = "New folder",
        )
    }

    internal val doneText: @Composable RowScope.() -> Unit = {
        Text(
          text = "Done",
        )
    }

    internal val finishText: @Composable RowScope.() -> Unit = {
        Text(
          text = "Finish",
        )
    }

    internal val cancelText: @Composable RowScope.() -> Unit = {
        Text(
          text = "Cancel",
        )
    }

    internal val removeShortcutText: @Composable RowScope.() -> Unit = {
        Text(
          text = "Remove shortcut",
        )
    }

    internal val keepShortcutText: @Composable RowScope.() -> Unit = {
        Text(
          text = "Keep shortcut",
        )
    }

    internal val narrowerText: @Composable RowScope.() -> Unit = {
        Text(
          text = "Narrower",
        )
    }

    internal val widerText: @Composable RowScope.() -> Unit = {
        Text(
          text = "Wider",
        )
    }

    internal val shorterText: @Composable RowScope.() -> Unit = {
        Text(
          text = "Shorter",
        )
    }

    internal val tallerText: @Composable RowScope.() -> Unit = {
        Text(
          text = "Taller",
        )
    }

    internal val removeWidgetText: @Composable RowScope.() -> Unit = {
        Text(
          text = "Remove widget",
        )
    }

    /**
     * Same label as doneText but held separately, so the two slots stay independent lambdas.
     */
    internal val doneWidgetText: @Composable RowScope.() -> Unit = {
        Text(
          text = "Done",
        )
    }
}
