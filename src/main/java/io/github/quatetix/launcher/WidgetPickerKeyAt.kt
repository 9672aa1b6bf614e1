/*
 * Adapts an item-based key function to lookups by index in the list.
 */
package io.github.quatetix.launcher

class WidgetPickerKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
