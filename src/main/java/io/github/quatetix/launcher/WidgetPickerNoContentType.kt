package io.github.quatetix.launcher

object WidgetPickerNoContentType : (Any?) -> Nothing? {
    /**
     * Default content type for any item: always null, whatever the item.
     */
    override fun invoke(item: Any?): Nothing? = null
}
