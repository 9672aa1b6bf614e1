package io.github.quatetix.launcher

/** The item being dragged: which drag [owner] it belongs to and the item's [key]. */
internal data class DragPayload(val owner: HomeDrag, val key: String)
