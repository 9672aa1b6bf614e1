/*
 * Holds the workspace size in dp and its column count; construction throws on a non-finite or
 * non-positive size, or on columns outside 4–5.
 */
package io.github.quatetix.launcher

data class WidgetGrid(val width: Float, val height: Float, val columns: Int) {
    init {
        require(width.isFinite() && height.isFinite() && width > 0f && height > 0f && columns in 4..5)
    }
}
