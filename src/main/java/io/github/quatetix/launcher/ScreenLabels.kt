/*
 * Holds fixed English button and label contents as ready-made composable lambdas, so call sites
 * can pass a shared value instead of building a Text inline. The receiver type only decides which
 * slot a lambda fits (RowScope for row content such as a button's, LazyItemScope for a lazy list
 * item), since no body uses its receiver.
 */
package io.github.quatetix.launcher

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme

/**
 * Each lambda is created once, when the object is first used, and the same instance is passed on
 * later recompositions.
 */
internal object HomeScreenLabels {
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
     * Shows the same "Done" text as doneText but is a separate value, so editing one leaves the
     * other unchanged.
     */
    internal val doneWidgetText: @Composable RowScope.() -> Unit = {
        Text(
          text = "Done",
        )
    }
}


internal object WidgetPickerLabels {
  val doneButton: @Composable RowScope.() -> Unit =
      @Composable {
        Text("Done")
      }

  /**
   * Has no receiver, so it fits any plain composable slot, such as a text field's label.
   */
  val searchWidgetsLabel: @Composable () -> Unit =
      @Composable {
        Text("Search widgets")
      }

  /**
   * Reads onSurfaceVariant from MaterialTheme while composing, so its colour follows whichever
   * theme wraps the list item.
   */
  val noMatchingWidgets: @Composable LazyItemScope.() -> Unit =
      @Composable {
        Text(
            text = "No matching widgets",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
      }

  /**
   * Uses the same muted theme colour as noMatchingWidgets.
   */
  val installAppHint: @Composable LazyItemScope.() -> Unit =
      @Composable {
        Text(
            text = "Install an app with a Home widget to see more choices.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
      }

  val addButton: @Composable RowScope.() -> Unit =
      @Composable {
        Text("Add")
      }
}
