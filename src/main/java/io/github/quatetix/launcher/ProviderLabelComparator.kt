package io.github.quatetix.launcher

import java.util.Comparator

class ProviderLabelComparator<T>(private val comparator: Comparator<in String>) : Comparator<T> {
    /**
     * Casts each item to WidgetProvider, so sorting any other element type throws
     * ClassCastException.
     */
    override fun compare(o1: T, o2: T) = comparator.compare((o1 as WidgetProvider).label, (o2 as WidgetProvider).label)
}
