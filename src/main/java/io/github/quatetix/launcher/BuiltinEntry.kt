package io.github.quatetix.launcher

/**
 * A launcher-built-in page item — not an app. [kind] is either the clock or the app search.
 */
data class BuiltinEntry(val kind: String, val width: Int = 4, val height: Int = 1) {
    /**
     * The "builtin:" prefix keeps these keys apart from app package keys.
     */
    val key: String get() = "builtin:$kind"

    /**
     * Any kind other than "clock" is labelled as app search.
     */
    val label: String
        get() = when (kind) {
            "clock" -> "Clock & date"
            else -> "App search"
        }
}
