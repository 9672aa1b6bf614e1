/*
 * Returns null for every argument; the Nothing? return type allows nothing else.
 */
package io.github.quatetix.launcher

private object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
