/*
 * Background undo step that reads the newest stored action and asks the UI thread to pass its
 * button id to convertIdToAction. It then clears the finished flag and deletes that row. When the
 * table is empty, nothing happens.
 */
package com.zalnevio.qwixxscore

import com.zalnevio.qwixxscore.database.QwixxAction

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

class UndoDoAsync(
    val activity: MainActivity
) : (AnkoAsyncContext<MainActivity>) -> Unit {
    override fun invoke(ctx: AnkoAsyncContext<MainActivity>) {
        val lastAction = activity.myDataBase.qwixxDatabaseDao.getLast()
        if (lastAction != null) {
            ctx.uiThread(UndoUiThread(this, lastAction))
            activity.isGameFinished = false
            activity.myDataBase.qwixxDatabaseDao.delete(lastAction)
        }
    }
}
