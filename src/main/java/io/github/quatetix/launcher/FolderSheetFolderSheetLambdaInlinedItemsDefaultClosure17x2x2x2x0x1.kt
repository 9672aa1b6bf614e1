package io.github.quatetix.launcher

/** Default content type for grid items: none. */
object FolderSheetFolderSheetLambdaInlinedItemsDefaultClosure17x2x2x2x0x1 : (Any?) -> Any? {
    /**
     * Null gives every tile the same content type.
     */
    override fun invoke(item: Any?): Any? = null
}
