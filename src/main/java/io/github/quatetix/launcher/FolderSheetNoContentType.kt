package io.github.quatetix.launcher

/** Default content type for grid items: none. */
object FolderSheetNoContentType : (Any?) -> Any? {
    /**
     * Null gives every tile the same content type.
     */
    override fun invoke(item: Any?): Any? = null
}
