package io.github.quatetix.launcher

import android.app.Activity
import android.appwidget.AppWidgetHostView
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Bundle
import android.os.Process
import android.os.UserManager
import android.util.SizeF
import android.view.View
import android.widget.RemoteViews
import java.text.Collator

const val WIDGET_HOST_ID = 4281682

/**
 * The low 29 bits carry the id; bit 30 marks configure and bit 29 otherwise, e.g. id 5 with
 * configure gives 0x40000005.
 */
fun widgetRequest(id: Int, configure: Boolean) =
    (id and 0x1FFFFFFF) or (if (configure) 0x40000000 else 0x20000000)

/**
 * Hosts the Android widgets on Home: lists the providers, binds and configures new widgets through
 * a pending setup kept in the workspace, creates and sizes their views, keeps their size limits
 * current and frees the ids of removed ones.
 */
class WidgetHostController(private val activity: Activity, private val model: LauncherModel) {
    private val manager = AppWidgetManager.getInstance(activity)
    private val users = activity.getSystemService(UserManager::class.java)!!
    internal val host = LauncherWidgetHost(WIDGET_HOST_ID, this, activity)
    private var started = false
    private var visible = true
    // The workspace grid in dp: the measured one wins over the pager size.
    private var measured: WidgetGrid? = null
    private var viewport: WidgetGrid? = null
    private val grid get() = measured ?: viewport ?: error("Home has not been measured yet.")

    // Widgets update only while the activity is started and nothing covers Home; startListening
    // delivers the updates held meanwhile.
    private fun listen() = if (started && visible) host.startListening() else host.stopListening()

    fun start() {
        started = true
        listen()
        release()
        refreshLimits()
    }

    fun stop() {
        started = false
        listen()
    }

    /**
     * Claims the results of the bind permission and configure activities of the pending setup; any
     * other request code returns false.
     */
    fun result(requestCode: Int, resultCode: Int): Boolean {
        val pending = model.state.value.preferences.pending ?: return false
        val configure = requestCode == widgetRequest(pending.widget.id, true)
        if (!configure && requestCode != widgetRequest(pending.widget.id, false)) return false
        val info = find(pending.widget.provider)
        when {
            resultCode != Activity.RESULT_OK || info == null -> cancelSetup()
            configure -> model.placePendingWidget()
            else -> onBound(pending, info)
        }
        return true
    }

    /** Every profile's widget providers, sorted by label. */
    fun providers(): List<WidgetProvider> = users.userProfiles
        .flatMap { manager.getInstalledProvidersForProfile(it) }
        .map(::provider)
        .sortedWith(ProviderLabelComparator(Collator.getInstance()))

    fun label(info: AppWidgetProviderInfo): String =
        info.loadLabel(activity.packageManager) ?: info.provider.shortClassName

    /** The installed provider whose flattened component name is [provider], if any. */
    fun find(provider: String): AppWidgetProviderInfo? =
        providers().firstOrNull { it.info.provider.flattenToString() == provider }?.info

    /** A provider can be bound while its profile is unlocked and not paused. */
    fun canBind(info: AppWidgetProviderInfo): Boolean =
        users.isUserUnlocked(info.profile) && !users.isQuietModeEnabled(info.profile)

    /** True when the provider has a configure activity to run after binding. */
    fun configurable(info: AppWidgetProviderInfo): Boolean = info.configure != null

    /** The entry the provider's widget would get with [id] on the current grid. */
    fun entry(provider: WidgetProvider, id: Int): WidgetEntry = widgetEntry(
        provider,
        id,
        grid,
        activity.resources.displayMetrics.density,
        AppWidgetHostView.getDefaultPaddingForWidget(activity, provider.info.provider, null),
    )

    /** Allocates an id for the provider and starts its setup for [page]; a failure frees the id. */
    fun add(provider: WidgetProvider, page: Int) {
        val id = host.allocateAppWidgetId()
        val widget = try {
            entry(provider, id)
        } catch (error: Exception) {
            host.deleteAppWidgetId(id)
            model.report(error.message ?: "This widget cannot be added.")
            return
        }
        if (model.pendWidget(PendingWidget(widget, page))) startSetup() else host.deleteAppWidgetId(id)
    }

    /**
     * Records a setup for a widget already on Home, named by [stage] as "resume:<id>", with the
     * provider's current limits.
     */
    fun beginSetup(info: AppWidgetProviderInfo, stage: String) {
        val preferences = model.state.value.preferences
        val saved = preferences.widgets.first { it.id == stage.substringAfter("resume:").toInt() }
        val widget = runCatching { saved.withCurrentLimits(entry(provider(info), saved.id)) }.getOrDefault(saved)
        model.pendWidget(PendingWidget(widget, preferences.positions.first { it.key == saved.key }.page, stage))
    }

    /**
     * Runs the next step of the pending setup: binding (asking the system's bind activity when
     * binding is not allowed yet), then the provider's configure activity.
     */
    fun startSetup() {
        val pending = model.state.value.preferences.pending ?: return
        val id = pending.widget.id
        val info = find(pending.widget.provider) ?: run {
            cancelSetup()
            model.report("This widget is no longer available.")
            return
        }
        if (pending.stage == "configure") return configure(id, info)
        val bound = manager.getAppWidgetInfo(id)?.provider == info.provider ||
            if (info.profile == Process.myUserHandle()) manager.bindAppWidgetIdIfAllowed(id, info.provider)
            else manager.bindAppWidgetIdIfAllowed(id, info.profile, info.provider, null)
        if (bound) onBound(pending, info)
        else activity.startActivityForResult(
            Intent(AppWidgetManager.ACTION_APPWIDGET_BIND)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, info.provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER_PROFILE, info.profile),
            widgetRequest(id, false),
        )
    }

    // A bound widget is placed at once unless its provider has a configure activity to run first.
    private fun onBound(pending: PendingWidget, info: AppWidgetProviderInfo) {
        if (!configurable(info)) model.placePendingWidget()
        else if (model.pendWidget(pending.copy(stage = "configure"))) configure(pending.widget.id, info)
    }

    private fun configure(id: Int, info: AppWidgetProviderInfo) {
        try {
            activity.startActivityForResult(
                Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                    .setComponent(info.configure)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id),
                widgetRequest(id, true),
            )
        } catch (_: RuntimeException) {
            // A configure activity that is not exported or lives in another profile is started
            // by the system for the host.
            host.startAppWidgetConfigureActivityForResult(activity, id, 0, widgetRequest(id, true), null)
        }
    }

    /**
     * Without [info], places the pending widget as it is, or runs its next step while its id is not
     * bound yet. With [info] and no setup pending, binds the provider's widgets on Home again.
     */
    fun finishSetup(info: AppWidgetProviderInfo? = null) {
        val preferences = model.state.value.preferences
        val pending = preferences.pending
        if (pending != null) {
            if (manager.getAppWidgetInfo(pending.widget.id) != null) model.placePendingWidget() else startSetup()
        } else if (info != null) {
            preferences.widgets
                .filter { it.provider == info.provider.flattenToString() && manager.getAppWidgetInfo(it.id) == null }
                .forEach {
                    val bound = if (info.profile == Process.myUserHandle()) manager.bindAppWidgetIdIfAllowed(it.id, info.provider)
                    else manager.bindAppWidgetIdIfAllowed(it.id, info.profile, info.provider, null)
                    // Binding that needs the user's permission goes through a setup of its own.
                    if (!bound) {
                        beginSetup(info, "resume:${it.id}")
                        return startSetup()
                    }
                }
            refreshLimits()
        }
    }

    /** Drops the pending setup; the id of a widget that is not on Home is freed. */
    fun cancelSetup() {
        model.cancelPendingWidget()
        release()
    }

    /** A hosted view for the widget, or null when its id has no provider (the placeholder shows). */
    fun view(entry: WidgetEntry): AppWidgetHostView? =
        manager.getAppWidgetInfo(entry.id)?.let { host.createView(activity, entry.id, it) }

    /** Tells the widget its size in dp and whether it sits on a light background. */
    fun size(view: AppWidgetHostView, width: Float, height: Float, light: Boolean) {
        view.setOnLightBackground(light)
        view.updateAppWidgetSize(Bundle(), listOf(SizeF(width, height)))
    }

    /**
     * The provider's preview: one it generated for Home, its preview layout, or its preview image.
     * Loads resources, so callers run it off the main thread.
     */
    fun preview(provider: WidgetProvider): WidgetPreview {
        val info = provider.info
        val category = AppWidgetProviderInfo.WIDGET_CATEGORY_HOME_SCREEN
        val remote = if (info.generatedPreviewCategories and category != 0) {
            manager.getWidgetPreview(info.provider, info.profile, category)
        } else null
        val image = info.loadPreviewImage(activity, 0)?.let { drawable ->
            if (drawable.intrinsicWidth <= 0 || drawable.intrinsicHeight <= 0) null
            else Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888).also {
                drawIcon(Canvas(it), drawable, Rect(0, 0, it.width, it.height))
            }
        }
        return WidgetPreview(remote, info.previewLayout != 0, image)
    }

    /** A view showing a generated or layout preview, which takes no touches. */
    fun previewView(provider: WidgetProvider, preview: WidgetPreview): View =
        TouchBlockingFrame(activity).apply {
            addView(AppWidgetHostView(activity).apply {
                setAppWidget(AppWidgetManager.INVALID_APPWIDGET_ID, provider.info)
                updateAppWidget(preview.remote ?: RemoteViews(provider.info.provider.packageName, provider.info.previewLayout))
            })
        }

    /**
     * Takes the pager size in dp and whether Home is uncovered; ids queued for release are freed.
     */
    fun updateViewport(visible: Boolean, prefs: LauncherPreferences, widthDp: Float, heightDp: Float) {
        if (widthDp > 0f && heightDp > 0f) viewport = WidgetGrid(widthDp, heightDp, prefs.columns)
        if (visible != this.visible) {
            this.visible = visible
            listen()
        }
        if (prefs.removing.isNotEmpty()) release()
    }

    /** Takes the workspace grid size in dp; a new size refreshes the widgets' limits. */
    fun measuredGrid(widthDp: Float, heightDp: Float) {
        if (widthDp <= 0f || heightDp <= 0f) return
        val next = WidgetGrid(widthDp, heightDp, model.state.value.preferences.columns)
        if (next != measured) {
            measured = next
            refreshLimits()
        }
    }

    /** Recomputes the size limits of every bound widget from its provider's current info. */
    fun refreshLimits() {
        val widgets = model.state.value.preferences.widgets
        val current = widgets.map { saved ->
            manager.getAppWidgetInfo(saved.id)?.let { info ->
                runCatching { saved.withCurrentLimits(entry(provider(info), saved.id)) }.getOrNull()
            } ?: saved
        }
        if (current != widgets) model.refreshWidgets(current)
    }

    /** Takes the widget off Home and frees its id. */
    fun remove(entry: WidgetEntry) {
        if (model.hideWidget(entry.id)) release()
    }

    // Frees the ids queued in the workspace's removing list, then drops them from it.
    private fun release() {
        val ids = model.state.value.preferences.removing
        if (ids.isEmpty()) return
        ids.forEach(host::deleteAppWidgetId)
        model.releasedWidgets(ids)
    }

    private fun provider(info: AppWidgetProviderInfo) = WidgetProvider(
        info,
        label(info),
        users.getSerialNumberForUser(info.profile),
        info.profile != Process.myUserHandle(),
    )
}
