/*
 * Pairs widget provider info with a label, serial and work flag.
 */
package io.github.quatetix.launcher

import android.appwidget.AppWidgetProviderInfo

data class WidgetProvider(
    val info: AppWidgetProviderInfo,
    val label: String,
    val serial: Long,
    val work: Boolean
)
