package io.github.quatetix.launcher

import android.app.Application
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Reads the badge counts of the sibling Aurora apps through their content providers
 * ([AuroraContract.badges]) while [active]: it reads at once, then again on every change the
 * providers report and on [refresh]. [onCounts] gets the counts by package name on the main thread;
 * an app whose provider is missing or refuses has no entry.
 */
class LauncherBadges(
    private val application: Application,
    private val scope: CoroutineScope,
    private val onCounts: (Map<String, Int>) -> Unit,
) {
    private var active = false
    private var reading: Job? = null
    private var counts = emptyMap<String, Int>()
    private val observed = mutableSetOf<AuroraContract.Badge>()
    private val observer = object : ContentObserver(Handler(Looper.getMainLooper())) {
        override fun onChange(selfChange: Boolean) = refresh()
    }

    fun active(active: Boolean) {
        if (active == this.active) return
        this.active = active
        if (active) {
            refresh()
        } else {
            reading?.cancel()
            reading = null
            application.contentResolver.unregisterContentObserver(observer)
            observed.clear()
        }
    }

    /** Reads every count again; does nothing while inactive. */
    fun refresh() {
        if (!active) return
        observe()
        reading?.cancel()
        reading = scope.launch {
            while (true) {
                val reads = withContext(Dispatchers.IO) {
                    AuroraContract.badges.associate { it.packageName to read(it) }
                }
                // Retry keeps the previous count until a later read gives one.
                counts = reads.mapNotNull { (app, read) ->
                    when (read) {
                        is BadgeRead.Count -> app to read.value
                        BadgeRead.Retry -> counts[app]?.let { app to it }
                        BadgeRead.Unavailable -> null
                    }
                }.toMap()
                onCounts(counts)
                if (BadgeRead.Retry !in reads.values) break
                delay(RETRY_MILLIS)
            }
        }
    }

    /**
     * Observes each provider not yet observed. Android refuses to observe an authority no installed
     * app provides; such an app is tried again at the next refresh, as after a package change.
     */
    private fun observe() {
        AuroraContract.badges.filter { it !in observed }.forEach {
            try {
                application.contentResolver.registerContentObserver(it.uri, true, observer)
                observed += it
            } catch (_: SecurityException) {
            }
        }
    }

    private fun read(badge: AuroraContract.Badge): BadgeRead =
        try {
            application.contentResolver.query(
                badge.uri,
                arrayOf("COUNT(*)"),
                badge.selection,
                badge.selectionArgs(),
                null,
            )?.use { BadgeRead.Count(if (it.moveToFirst()) it.getInt(0) else 0) }
                // No provider answers for this authority.
                ?: BadgeRead.Unavailable
        } catch (_: SecurityException) {
            BadgeRead.Unavailable
        } catch (_: IllegalArgumentException) {
            // The provider knows no such URI.
            BadgeRead.Unavailable
        } catch (_: RuntimeException) {
            // For example a locked profile or a busy database: the read may work later.
            BadgeRead.Retry
        }

    private companion object {
        const val RETRY_MILLIS = 5_000L
    }
}
