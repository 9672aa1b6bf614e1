/*
 * Shared part of the stand-ins for the Aurora Mail and Aurora Tasks apps (separate programs): a
 * content provider that keeps its rows in one in-memory SQLite table and answers queries, counts
 * included, from it. content://…/<table>/7 names one row; its id joins the caller's selection.
 */
package io.github.quatetix

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import android.provider.BaseColumns

/**
 * Keeps rows in an in-memory SQLite table made in onCreate, so they last only as long as this
 * provider. A uri with over one path segment names a row: its last segment binds the leading "_id
 * = ?", ANDed before any caller selection; inserts always notify, updates and deletes only when
 * rows changed.
 */
abstract class RowsProvider(
    private val table: String,
    private val columns: String,
    private val rows: Uri,
    private val type: String,
) : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        // A null name keeps the database in memory.
        db = object : SQLiteOpenHelper(context, null, null, 1) {
            override fun onCreate(db: SQLiteDatabase) {
                db.execSQL("CREATE TABLE $table (${BaseColumns._ID} INTEGER PRIMARY KEY, $columns)")
            }

            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
        }.writableDatabase
        return true
    }

    override fun query(
        uri: Uri, projection: Array<out String>?, selection: String?,
        selectionArgs: Array<out String>?, sortOrder: String?,
    ): Cursor = db.query(
        table, projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder,
    ).apply { setNotificationUri(context!!.contentResolver, uri) }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = db.insertOrThrow(table, null, values)
        context!!.contentResolver.notifyChange(uri, null)
        return ContentUris.withAppendedId(rows, id)
    }

    override fun update(
        uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?,
    ): Int = db.update(table, values, where(uri, selection), args(uri, selectionArgs)).also {
        if (it > 0) context!!.contentResolver.notifyChange(uri, null)
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
        db.delete(table, where(uri, selection), args(uri, selectionArgs)).also {
            if (it > 0) context!!.contentResolver.notifyChange(uri, null)
        }

    override fun getType(uri: Uri): String =
        if (isItem(uri)) "vnd.android.cursor.item/vnd.$type" else "vnd.android.cursor.dir/vnd.$type"

    private fun isItem(uri: Uri) = uri.pathSegments.size > 1

    private fun where(uri: Uri, selection: String?): String? =
        if (!isItem(uri)) selection
        else "${BaseColumns._ID} = ?" + (selection?.let { " AND ($it)" } ?: "")

    private fun args(uri: Uri, selectionArgs: Array<out String>?): Array<out String>? =
        if (!isItem(uri)) selectionArgs
        else arrayOf(uri.lastPathSegment!!) + selectionArgs.orEmpty()
}
