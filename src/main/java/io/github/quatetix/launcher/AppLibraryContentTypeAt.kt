package io.github.quatetix.launcher

class AppLibraryContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Maps a grid position to the content type of the item at that index.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
