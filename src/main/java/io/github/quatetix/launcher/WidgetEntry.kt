/*
 * Holds one hosted widget's id, provider, label, size and resize limits (by default 1–5 wide and
 * 1–6 tall); key puts "widget:" before the id.
 */
package io.github.quatetix.launcher

data class WidgetEntry(
    val id: Int,
    val provider: String,
    val serial: Long,
    val label: String,
    val width: Int,
    val height: Int,
    val minWidth: Int = 1,
    val minHeight: Int = 1,
    val maxWidth: Int = 5,
    val maxHeight: Int = 6,
    val resizeX: Boolean = true,
    val resizeY: Boolean = true,
) { val key: String get() = "widget:$id" }
