/*
 * Stand-in for Aurora Mail (io.github.quatetix.mail), a separate app: its messages content provider as
 * the launcher reads it (AuroraContract.Mail), keeping its own messages (RowsProvider). A test or the
 * start example registers it under AuroraContract.Mail.AUTHORITY (Robolectric.setupContentProvider),
 * as if Mail were installed.
 */
package io.github.quatetix.mail

import android.content.ContentResolver
import android.content.ContentValues
import android.net.Uri
import io.github.quatetix.RowsProvider
import io.github.quatetix.launcher.AuroraContract.Mail

class MailProvider : RowsProvider(
    "messages",
    "${Mail.MAILBOX} TEXT NOT NULL, ${Mail.READ} INTEGER NOT NULL DEFAULT 0, subject TEXT",
    Mail.MESSAGES,
    "io.github.quatetix.mail.message",
) {
    companion object {
        /** Delivers a message to [mailbox], unread unless [read]; returns its uri. */
        fun addMail(
            resolver: ContentResolver,
            mailbox: String = Mail.INBOX,
            read: Boolean = false,
            subject: String = "",
        ): Uri = resolver.insert(Mail.MESSAGES, ContentValues().apply {
            put(Mail.MAILBOX, mailbox)
            put(Mail.READ, if (read) 1 else 0)
            put("subject", subject)
        })!!

        /** Marks the message at [message] (a uri from [addMail]) read. */
        fun markRead(resolver: ContentResolver, message: Uri) {
            resolver.update(message, ContentValues().apply { put(Mail.READ, 1) }, null, null)
        }
    }
}
