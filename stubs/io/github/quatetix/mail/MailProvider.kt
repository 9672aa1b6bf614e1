/*
 * Stand-in for Aurora Mail (io.github.quatetix.mail), a separate app: its messages content provider
 * as the launcher reads it (AuroraContract.Mail). It keeps its own messages in an in-memory SQLite
 * table and answers queries, counts included, from it. A test or the start example registers it
 * under AuroraContract.Mail.AUTHORITY (Robolectric.setupContentProvider), as if Mail were installed.
 */
package io.github.quatetix.mail

import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import android.provider.BaseColumns
import io.github.quatetix.launcher.AuroraContract.Mail

class MailProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        // A null name keeps the database in memory.
        db = object : SQLiteOpenHelper(context, null, null, 1) {
            override fun onCreate(db: SQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE messages (${BaseColumns._ID} INTEGER PRIMARY KEY, " +
                        "${Mail.MAILBOX} TEXT NOT NULL, ${Mail.READ} INTEGER NOT NULL DEFAULT 0, subject TEXT)"
                )
            }

            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
        }.writableDatabase
        return true
    }

    override fun query(
        uri: Uri, projection: Array<out String>?, selection: String?,
        selectionArgs: Array<out String>?, sortOrder: String?,
    ): Cursor = db.query(
        "messages", projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder,
    ).apply { setNotificationUri(context!!.contentResolver, uri) }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = db.insertOrThrow("messages", null, values)
        context!!.contentResolver.notifyChange(uri, null)
        return ContentUris.withAppendedId(Mail.MESSAGES, id)
    }

    override fun update(
        uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?,
    ): Int = db.update("messages", values, where(uri, selection), args(uri, selectionArgs)).also {
        if (it > 0) context!!.contentResolver.notifyChange(uri, null)
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
        db.delete("messages", where(uri, selection), args(uri, selectionArgs)).also {
            if (it > 0) context!!.contentResolver.notifyChange(uri, null)
        }

    override fun getType(uri: Uri): String =
        if (isItem(uri)) "vnd.android.cursor.item/vnd.$AUTHORITY_TYPE" else "vnd.android.cursor.dir/vnd.$AUTHORITY_TYPE"

    // content://…/messages/7 names one message; its id joins the caller's selection.
    private fun isItem(uri: Uri) = uri.pathSegments.size > 1

    private fun where(uri: Uri, selection: String?): String? =
        if (!isItem(uri)) selection
        else "${BaseColumns._ID} = ?" + (selection?.let { " AND ($it)" } ?: "")

    private fun args(uri: Uri, selectionArgs: Array<out String>?): Array<out String>? =
        if (!isItem(uri)) selectionArgs
        else arrayOf(uri.lastPathSegment!!) + selectionArgs.orEmpty()

    companion object {
        private const val AUTHORITY_TYPE = "io.github.quatetix.mail.message"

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
