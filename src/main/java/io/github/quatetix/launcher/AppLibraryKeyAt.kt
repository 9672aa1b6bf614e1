package io.github.quatetix.launcher

class AppLibraryKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Maps a grid position to the key of the item at that index; throws if index is outside items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
