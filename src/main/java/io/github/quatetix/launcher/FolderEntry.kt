package io.github.quatetix.launcher

/**
 * An on-grid folder with its [name] and its member list [apps] (package keys).
 */
data class FolderEntry(
    val id: String,
    val name: String,
    val apps: List<String> = emptyList(),
)
