/*
 * Orders widget providers by their labels, using whatever string comparator is passed in.
 */
package io.github.quatetix.launcher

import java.util.Comparator

class ProviderLabelComparator(private val comparator: Comparator<in String>) : Comparator<WidgetProvider> {
    override fun compare(o1: WidgetProvider, o2: WidgetProvider) = comparator.compare(o1.label, o2.label)
}
