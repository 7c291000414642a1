package com.zalnevio.qwixxscore

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

class OnCreateDoAsync(val activity: MainActivity) : (AnkoAsyncContext<MainActivity>) -> Unit {
    override fun invoke(ctx: AnkoAsyncContext<MainActivity>) {

        val lastAction = activity.myDataBase.qwixxDatabaseDao.getLast()
        // the bits above the low byte of a button id hold the game variant, up to the six-cell flag
        // at bit 16
        val lastVariant = lastAction?.pressedButton?.and(0xFF.inv())

        // Stored actions are replayed only if the last one has the current variant. For example,
        // id 0x0203 gives variant 0x0200. Otherwise, including an empty table, the table is
        // cleared.
        if (lastVariant == activity.myVariant) {

            // Each action is posted separately, in ascending actionId order.
            for (action in activity.myDataBase.qwixxDatabaseDao.getAllActions())
                ctx.uiThread(
                    OnCreateUiThread(
                        this,
                        action
                    )
                )
        } else
            activity.myDataBase.qwixxDatabaseDao.clear()
    }
}
