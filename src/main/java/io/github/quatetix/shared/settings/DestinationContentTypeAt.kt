package io.github.quatetix.shared.settings

// Maps a list index to the content type of the item at that position.
class DestinationContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<PageDestination>,
) : (Int) -> Any? {
    /**
     * Index must be within items; the result only groups rows for composition reuse.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
