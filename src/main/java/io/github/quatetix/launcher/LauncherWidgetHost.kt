package io.github.quatetix.launcher

import android.app.Activity
import android.appwidget.AppWidgetHost
import android.appwidget.AppWidgetProviderInfo
import android.content.Context

class LauncherWidgetHost(
    hostId: Int,
    private val controller: WidgetHostController,
    activity: Activity,
) : AppWidgetHost(activity, hostId) {
    /**
     * Every bound widget is hosted in a LauncherWidgetView, whatever the provider.
     */
    override fun onCreateView(
        context: Context,
        appWidgetId: Int,
        appWidget: AppWidgetProviderInfo,
    ) = LauncherWidgetView(context)

    /**
     * Calls the base handler before refreshing so the host's own update runs first, then size
     * limits are recomputed.
     */
    override fun onProviderChanged(appWidgetId: Int, appWidget: AppWidgetProviderInfo) {
        super.onProviderChanged(appWidgetId, appWidget)
        controller.refreshLimits()
    }

    /**
     * Any change to the installed providers also refreshes limits.
     */
    override fun onProvidersChanged() = controller.refreshLimits()
}
