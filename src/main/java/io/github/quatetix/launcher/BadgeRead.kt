package io.github.quatetix.launcher

/** Result of reading the badge count. */
sealed interface BadgeRead {
    /** A count was read successfully. */
    data class Count(val value: Int) : BadgeRead

    /** The count could not be read yet; the caller keeps its previous value and tries again. */
    data object Retry : BadgeRead

    /**
     * The count cannot be read at all, unlike Retry, which is temporary.
     */
    data object Unavailable : BadgeRead
}
