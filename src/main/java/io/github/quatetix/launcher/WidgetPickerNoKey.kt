package io.github.quatetix.launcher

object WidgetPickerNoKey : (Any?) -> Nothing? {
    /**
     * Default key for any item: always null, whatever the item.
     */
    override fun invoke(item: Any?): Nothing? = null
}
