/*
 * Lists the four edges, left, right, top and bottom, as plain enum constants.
 */
package io.github.quatetix.launcher

enum class ResizeEdge { Left, Right, Top, Bottom }
