package io.github.quatetix.launcher

/** Maps a grid index to the key of the item at that index. */
class FolderSheetKeyAt(
    private val key: (String) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    /**
     * Index must be within items; the key must stay unique across the grid.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
