package io.github.quatetix.shared.settings

/**
 * A place a web page can be saved into: a task list or a notebook, with the account that holds it.
 */
data class PageDestination(
    val id: String,
    val label: String,
    val account: String,
)
