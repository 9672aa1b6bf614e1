package io.github.quatetix.launcher

object WidgetPickerWidgetPickerLambdaInlinedItemsDefaultClosure6x0x2x0x1 : (Any?) -> Nothing? {
    /**
     * Default key for any item: always null, whatever the item.
     */
    override fun invoke(item: Any?): Nothing? = null
}
