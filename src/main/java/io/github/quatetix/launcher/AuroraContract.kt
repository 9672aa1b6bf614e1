package io.github.quatetix.launcher

import android.content.ActivityNotFoundException
import android.net.Uri
import java.time.LocalDate

/**
 * What the launcher reads from the sibling Aurora apps: the content provider of Aurora Mail
 * (unread mail in the Inbox) and of Aurora Tasks (unfinished tasks due today or overdue), the
 * columns the badge selections name, and the selections themselves. Values go in as selection
 * arguments, never into the SQL text.
 */
object AuroraContract {
    const val MAIL_PACKAGE = "io.github.quatetix.mail"
    const val TASKS_PACKAGE = "io.github.quatetix.tasks"

    /** Aurora Mail's messages: one row per message, in a mailbox, read or not. */
    object Mail {
        const val AUTHORITY = "$MAIL_PACKAGE.provider"
        val MESSAGES: Uri = Uri.parse("content://$AUTHORITY/messages")
        const val MAILBOX = "mailbox"
        /** 1 once the message was read, else 0. */
        const val READ = "read"
        const val INBOX = "inbox"
    }

    /** Aurora Tasks' tasks: one row per task, with an optional due date. */
    object Tasks {
        const val AUTHORITY = "$TASKS_PACKAGE.provider"
        val TASKS: Uri = Uri.parse("content://$AUTHORITY/tasks")
        /** The local due date as yyyy-MM-dd (ISO), so dates compare as text; null for no date. */
        const val DUE = "due"
        /** 1 once the task is finished, else 0. */
        const val DONE = "done"
    }

    /** One app's badge: the rows of [uri] that match [selection] with [selectionArgs] are counted. */
    class Badge(
        val packageName: String,
        val uri: Uri,
        val selection: String,
        val selectionArgs: () -> Array<String>,
    )

    val badges = listOf(
        Badge(MAIL_PACKAGE, Mail.MESSAGES, "${Mail.MAILBOX} = ? AND ${Mail.READ} = ?") {
            arrayOf(Mail.INBOX, "0")
        },
        // Today is taken at each read, so a task turns overdue without a change in its app.
        Badge(TASKS_PACKAGE, Tasks.TASKS, "${Tasks.DONE} = ? AND ${Tasks.DUE} <= ?") {
            arrayOf("0", LocalDate.now().toString())
        },
    )
}

/**
 * Runs a call into Android's or a sibling app's API from a click handler. A refusal (a missing
 * permission or activity) leaves things as they are instead of ending the launcher.
 */
fun runIgnoringRefusal(block: () -> Unit) {
    try {
        block()
    } catch (_: SecurityException) {
    } catch (_: ActivityNotFoundException) {
    }
}
