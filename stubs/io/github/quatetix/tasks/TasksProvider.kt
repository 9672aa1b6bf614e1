/*
 * Stand-in for Aurora Tasks (io.github.quatetix.tasks), a separate app: its tasks content provider as
 * the launcher reads it (AuroraContract.Tasks), keeping its own tasks (RowsProvider). A test or the
 * start example registers it under AuroraContract.Tasks.AUTHORITY (Robolectric.setupContentProvider),
 * as if Tasks were installed.
 */
package io.github.quatetix.tasks

import android.content.ContentResolver
import android.content.ContentValues
import android.net.Uri
import io.github.quatetix.RowsProvider
import io.github.quatetix.launcher.AuroraContract.Tasks
import java.time.LocalDate

class TasksProvider : RowsProvider(
    "tasks",
    "title TEXT, ${Tasks.DUE} TEXT, ${Tasks.DONE} INTEGER NOT NULL DEFAULT 0",
    Tasks.TASKS,
    "io.github.quatetix.tasks.task",
) {
    companion object {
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
