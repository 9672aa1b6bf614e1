package io.github.quatetix.launcher

import android.content.ComponentName
import android.os.UserHandle
import androidx.compose.ui.graphics.ImageBitmap

/**
 * Set to 0 when no badge count is given.
 */
data class AppEntry(
    val id: String,
    val label: String,
    val component: ComponentName,
    val user: UserHandle,
    val work: Boolean,
    val paused: Boolean,
    val icon: ImageBitmap?,
    val category: String = "Other",
    val badge: Int = 0,
) {
    /**
     * Computed once when the entry is built, from the label and package name, so searches can
     * match either one.
     */
    val searchText: String = normalized("$label ${component.packageName}")

    // Upper-cased first letter of the label, or "#" when it does not start with a letter.
    val heading: String = label.firstOrNull()?.uppercaseChar()?.takeIf { it.isLetter() }?.toString() ?: "#"
}
