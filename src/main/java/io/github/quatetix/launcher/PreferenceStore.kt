package io.github.quatetix.launcher

import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * Persists the Home workspace as one JSON document with a single backup slot, alongside the legacy per-key
 * values and a few standalone preferences.  Workspace writes use commit() so the caller learns whether they
 * succeeded.
 */
class PreferenceStore(private val prefs: SharedPreferences) {
    /** Non-null when the saved document was damaged, recovered from the backup, or written by a newer version. */
    var problem: String? = null
        private set
    private var writable = true

    fun read(): LauncherPreferences {
        val saved = prefs.getString("workspace", null)
        if (saved != null) {
            try {
                return workspaceFromJson(saved)
            } catch (e: Exception) {
                // A parse failure with a version above 4 means a newer format; edits are blocked
                // so this version cannot overwrite it.
                val future = runCatching { JSONObject(saved).getInt("version") > WORKSPACE_VERSION }.getOrDefault(false)
                if (future) {
                    writable = false
                    problem = "Home belongs to a newer Aurora version. Update before editing."
                } else {
                    // Fall back to the previous document kept as backup before giving up.
                    prefs.getString("workspace-backup", null)?.let { runCatching { workspaceFromJson(it) }.getOrNull() }
                        ?.let { problem = "Recovered the previous saved Home after a damaged settings file."; return it }
                    // Blocking writes keeps the unreadable document in place instead of replacing
                    // it with the legacy rebuild below.
                    writable = false
                    problem = "Saved Home could not be read. Its data is preserved; edits are disabled."
                }
            }
        }
        // No usable document: rebuild from the legacy per-key preferences.
        val dock = readIds("dock").take(4)
        // When writes are blocked the rebuilt Home is treated as already set up, so first-run
        // setup is not offered over preserved data.
        val initialized = prefs.getBoolean("initialized", false) || !writable
        // Dock ids win over Home ids, so an app appears only in the dock when both lists hold it.
        val home = readIds("home").take(200).minus(dock.toSet())
        // Unknown theme names fall back to following the system.
        val theme = prefs.getString("theme", "system") ?: ""
        val normalizedTheme = if (theme in listOf("system", "light", "dark")) theme else "system"
        val preferences = LauncherPreferences(initialized, home, dock, normalizedTheme,
            prefs.getInt("columns", 4).coerceIn(4, 5),
            prefs.getBoolean("wallpaper", false))
        return preferences.arranged().withDefaultBuiltins()
    }

    private fun readIds(key: String) = runCatching {
        val array = JSONArray(prefs.getString(key, "[]"))
        (0 until array.length()).map { array.getString(it) }.distinct().filterNot { it.isHomeWidget() || it.startsWith("folder:") }
    }.getOrDefault(emptyList())

    fun badgesEnabled() = prefs.getBoolean("app-badges", true)
    fun badgesEnabled(value: Boolean) = prefs.edit().putBoolean("app-badges", value).apply()

    /**
     * Negative stored ids count as absent, as does a value stored with another type, which getInt
     * rejects.
     */
    fun wallpaperId(): Int? = runCatching { if (prefs.contains("observed-wallpaper-id") && prefs.getInt("observed-wallpaper-id", -1) >= 0) prefs.getInt("observed-wallpaper-id", -1) else null }.getOrNull()
    fun rememberWallpaperId(id: Int) = prefs.edit().putInt("observed-wallpaper-id", id).apply()

    fun write(value: LauncherPreferences): Boolean {
        if (!writable) return false
        // Encoding failures and documents over 262144 characters are refused without touching
        // storage, so the stored workspace stays as it was.
        val encoded = runCatching { value.arranged().json() }.getOrNull()?.takeIf { it.length <= 262144 } ?: return false
        // Only a document that still parses is copied to the backup, so a damaged current value
        // never overwrites a good backup.
        val previous = prefs.getString("workspace", null)?.takeIf { runCatching { workspaceFromJson(it) }.isSuccess }
        val editor = prefs.edit().putString("workspace", encoded).apply { previous?.let { putString("workspace-backup", it) } }
        // The legacy keys are written in the same commit, so they mirror the document if it later
        // has to be rebuilt.
        return editor.putBoolean("initialized", value.initialized)
            .putString("home", JSONArray(value.home).toString()).putString("dock", JSONArray(value.dock).toString())
            .putString("theme", value.theme).putInt("columns", value.columns)
            .putBoolean("wallpaper", value.wallpaper)
            .commit()
    }


    /**
     * Recently launched app ids, kept under their own bounded key apart from the Home document.  Unreadable
     * data is treated as empty.
     */
    fun recent(): List<String> = runCatching {
        val text = prefs.getString("recent-launches-v1", "[]").orEmpty()
        // Oversized text is refused before parsing, and only the first 64 entries are read.
        require(text.length <= 65536)
        val array = JSONArray(text)
        List(array.length().coerceAtMost(64)) { array.getString(it) }
            .filter { validAppId(it) }.distinct()
    }.getOrDefault(emptyList())

    fun writeRecent(ids: List<String>): Boolean = runCatching {
        // Invalid and repeated ids are dropped before the 64 cap, so up to 64 valid entries are
        // kept.
        val safe = ids.filter { validAppId(it) }.distinct().take(64)
        prefs.edit().putString("recent-launches-v1", JSONArray(safe).toString()).commit()
    }.getOrDefault(false)
}
