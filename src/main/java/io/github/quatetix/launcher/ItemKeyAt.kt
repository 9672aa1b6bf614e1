/*
 * Turns a per-entry key function into an index-based one; out-of-range indices throw.
 */
package io.github.quatetix.launcher

private class ItemKeyAt(
    private val key: (AppEntry) -> Any,
    private val items: List<AppEntry>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
