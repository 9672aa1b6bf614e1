/*
 * Holds minimum and maximum width and height, plus horizontal and vertical flags that default to
 * true.
 */
package io.github.quatetix.launcher

data class ResizeLimits(val minWidth: Int, val maxWidth: Int, val minHeight: Int, val maxHeight: Int, val horizontal: Boolean = true, val vertical: Boolean = true)
