package io.github.quatetix.launcher

import android.content.ComponentName

import java.text.Normalizer
import java.util.Locale

import kotlin.text.Regex

/**
 * An id reads "<non-negative serial>:<flattened component>"; no colon leaves an empty component
 * and fails.
 */
internal fun validAppId(id: String): Boolean =
    id.length <= 1024 &&
        id.substringBefore(':').toLongOrNull()?.let { it >= 0L } == true &&
        ComponentName.unflattenFromString(id.substringAfter(':', "")) != null

/**
 * The id moves to the front with no duplicates, and the list keeps at most 64 entries.
 */
fun rememberLaunch(ids: List<String>, id: String): List<String> =
    (listOf(id) + ids.filterNot { it == id }).take(64)

fun recentWithoutPackage(ids: List<String>, serial: Long, packageName: String): List<String> =
    ids.filterNot { id ->
        id.startsWith("$serial:") &&
            ComponentName.unflattenFromString(id.substringAfter(':'))?.packageName == packageName
    }

private val normalizedAccents = Regex("\\p{M}+")
private val wordPattern = Regex("\\s+")

fun normalized(text: String): String = Normalizer.normalize(text, Normalizer.Form.NFD)
    .replace(normalizedAccents, "")
    .lowercase(Locale.ROOT)

fun searchApps(apps: List<AppEntry>, query: String): List<AppEntry> {
    if (query.isBlank()) return apps
    // Query terms get the same accent stripping and lowercasing as normalized, so every term must
    // match as a substring.
    val terms = normalized(query.trim()).split(wordPattern).filter(String::isNotEmpty)
    return apps.filter { app -> terms.all(app.searchText::contains) }
}

fun orderedApps(apps: List<AppEntry>, ids: List<String>): List<AppEntry> {
    val map = apps.associateBy(AppEntry::id)
    // Order follows ids; ids with no installed app are dropped.
    return ids.mapNotNull(map::get)
}

fun withoutPackage(
    preferences: LauncherPreferences,
    serial: Long,
    packageName: String,
): LauncherPreferences {
    // Only ids with this serial and a component in this package are removed; other profiles keep
    // theirs.
    fun keep(id: String): Boolean = !id.startsWith("$serial:") ||
        ComponentName.unflattenFromString(id.substringAfter(':'))?.packageName != packageName
    return preferences.copy(
        home = preferences.home.filter(::keep),
        dock = preferences.dock.filter(::keep),
        folders = preferences.folders.map { folder -> folder.copy(apps = folder.apps.filter(::keep)) },
        positions = preferences.positions.filter { keep(it.key) },
    )
}
