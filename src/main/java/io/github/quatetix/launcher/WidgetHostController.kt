package io.github.quatetix.launcher

const val WIDGET_HOST_ID = 4281682

/**
 * The low 29 bits carry the id; bit 30 marks configure and bit 29 otherwise, e.g. id 5 with
 * configure gives 0x40000005.
 */
fun widgetRequest(id: Int, configure: Boolean) =
    (id and 0x1FFFFFFF) or (if (configure) 0x40000000 else 0x20000000)
