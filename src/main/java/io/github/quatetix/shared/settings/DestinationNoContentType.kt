package io.github.quatetix.shared.settings

// Default content type for the destination list: every item has none.
object DestinationNoContentType : (Any?) -> Nothing? {
    /**
     * Returning null for every item puts all rows in one content type for reuse.
     */
    override fun invoke(item: Any?): Nothing? = null
}
