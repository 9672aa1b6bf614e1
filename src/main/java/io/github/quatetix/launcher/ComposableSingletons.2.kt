package io.github.quatetix.launcher

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Lambdas are held in vals so each is created once and keeps the same identity across
 * recompositions, letting callers pass them as content slots without allocating new ones.
 */
internal object ComposableSingletons {
  /**
   * The RowScope receiver matches button content slots.
   */
  val doneButton: @Composable RowScope.() -> Unit =
      @Composable {
        Text("Done")
      }

  val searchWidgetsLabel: @Composable () -> Unit =
      @Composable {
        Text("Search widgets")
      }

  /**
   * The receiver is LazyItemScope, so this only fits inside a lazy list item block.
   */
  val noMatchingWidgets: @Composable LazyItemScope.() -> Unit =
      @Composable {
        Text(
            text = "No matching widgets",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
      }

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
