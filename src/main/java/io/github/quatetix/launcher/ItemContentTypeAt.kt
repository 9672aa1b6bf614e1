/*
 * Turns a per-entry content-type function into an index-based one, via items[index].
 */
package io.github.quatetix.launcher

private class ItemContentTypeAt(
    private val contentType: (AppEntry) -> Any?,
    private val items: List<AppEntry>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
