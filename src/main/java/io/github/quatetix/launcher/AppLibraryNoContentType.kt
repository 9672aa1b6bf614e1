package io.github.quatetix.launcher

/**
 * Default content type: every item yields null, so all items share one type.
 */
object AppLibraryNoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}
