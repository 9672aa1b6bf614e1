package io.github.quatetix.launcher

/** Maps a grid index to the content type of the item at that index. */
class FolderSheetContentTypeAt(
    private val contentType: (String) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    /**
     * Index must be below items.size or the list lookup throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
