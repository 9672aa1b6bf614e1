package io.github.quatetix.shared.settings

// Maps a list index to the key of the item at that position.
class DestinationKeyAt(
    private val key: (Any) -> Any,
    private val items: List<PageDestination>,
) : (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException if index falls outside items; keys must be unique.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
