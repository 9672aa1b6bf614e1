/*
 * Stand-in for Aurora Tasks (io.github.quatetix.tasks), a separate app: its tasks content provider
 * as the launcher reads it (AuroraContract.Tasks). It keeps its own tasks in an in-memory SQLite
 * table and answers queries, counts included, from it. A test or the start example registers it
 * under AuroraContract.Tasks.AUTHORITY (Robolectric.setupContentProvider), as if Tasks were
 * installed.
 */
package io.github.quatetix.tasks

import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import android.provider.BaseColumns
import io.github.quatetix.launcher.AuroraContract.Tasks
import java.time.LocalDate

class TasksProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        // A null name keeps the database in memory.
        db = object : SQLiteOpenHelper(context, null, null, 1) {
            override fun onCreate(db: SQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE tasks (${BaseColumns._ID} INTEGER PRIMARY KEY, title TEXT, " +
                        "${Tasks.DUE} TEXT, ${Tasks.DONE} INTEGER NOT NULL DEFAULT 0)"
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
        "tasks", projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder,
    ).apply { setNotificationUri(context!!.contentResolver, uri) }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = db.insertOrThrow("tasks", null, values)
        context!!.contentResolver.notifyChange(uri, null)
        return ContentUris.withAppendedId(Tasks.TASKS, id)
    }

    override fun update(
        uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?,
    ): Int = db.update("tasks", values, where(uri, selection), args(uri, selectionArgs)).also {
        if (it > 0) context!!.contentResolver.notifyChange(uri, null)
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
        db.delete("tasks", where(uri, selection), args(uri, selectionArgs)).also {
            if (it > 0) context!!.contentResolver.notifyChange(uri, null)
        }

    override fun getType(uri: Uri): String =
        if (isItem(uri)) "vnd.android.cursor.item/vnd.$AUTHORITY_TYPE" else "vnd.android.cursor.dir/vnd.$AUTHORITY_TYPE"

    // content://…/tasks/7 names one task; its id joins the caller's selection.
    private fun isItem(uri: Uri) = uri.pathSegments.size > 1

    private fun where(uri: Uri, selection: String?): String? =
        if (!isItem(uri)) selection
        else "${BaseColumns._ID} = ?" + (selection?.let { " AND ($it)" } ?: "")

    private fun args(uri: Uri, selectionArgs: Array<out String>?): Array<out String>? =
        if (!isItem(uri)) selectionArgs
        else arrayOf(uri.lastPathSegment!!) + selectionArgs.orEmpty()

    companion object {
        private const val AUTHORITY_TYPE = "io.github.quatetix.tasks.task"

        /** Adds an open task due on [due] (null: no date), finished if [done]; returns its uri. */
        fun addTask(
            resolver: ContentResolver,
            due: LocalDate?,
            done: Boolean = false,
            title: String = "",
        ): Uri = resolver.insert(Tasks.TASKS, ContentValues().apply {
            put("title", title)
            put(Tasks.DUE, due?.toString())
            put(Tasks.DONE, if (done) 1 else 0)
        })!!

        /** Marks the task at [task] (a uri from [addTask]) finished. */
        fun finishTask(resolver: ContentResolver, task: Uri) {
            resolver.update(task, ContentValues().apply { put(Tasks.DONE, 1) }, null, null)
        }
    }
}
