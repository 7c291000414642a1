/*
 * Background task that deletes every stored action row, using the database of the activity held by
 * the given RestartClickListener.
 */
package com.zalnevio.qwixxscore

import org.jetbrains.anko.AnkoAsyncContext

class RestartDoAsync(private val listener: RestartClickListener) :
    (AnkoAsyncContext<MainActivity>) -> Unit {
    override fun invoke(ctx: AnkoAsyncContext<MainActivity>) {
        listener.activity.myDataBase.qwixxDatabaseDao.clear()
    }
}
