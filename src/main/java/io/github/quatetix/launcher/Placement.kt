package io.github.quatetix.launcher

/**
 * A keyed item's grid cell on a page, spanning width by height cells.
 */
data class Placement(
    val key: String,
    val page: Int,
    val column: Int,
    val row: Int,
    val width: Int = 1,
    val height: Int = 1,
)
