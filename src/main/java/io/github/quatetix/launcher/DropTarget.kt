package io.github.quatetix.launcher

/** A resolved drop cell: grid position, dock slot, and optionally a folder and a member within it. */
data class DropTarget(
    val page: Int = 0,
    val column: Int = 0,
    val row: Int = 0,
    val dock: Int? = null,
    val folder: String? = null,
    val member: String? = null,
)
