/*
 * Adapts an item-based content-type function to lookups by index in the list.
 */
package io.github.quatetix.launcher

class WidgetPickerContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
