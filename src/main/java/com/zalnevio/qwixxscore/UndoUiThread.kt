/*
 * UI-thread half of undo that passes the newest action's button id to the activity's
 * convertIdToAction.
 */
package com.zalnevio.qwixxscore

import com.zalnevio.qwixxscore.database.QwixxAction

class UndoUiThread(
    private val task: UndoDoAsync,
    private val lastAction: QwixxAction
) : (MainActivity) -> Unit {
    override fun invoke(it: MainActivity) {
        task.activity.convertIdToAction(lastAction.pressedButton)
    }
}
