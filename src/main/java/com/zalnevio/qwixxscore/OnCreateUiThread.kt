/*
 * UI-thread step that passes one stored action's button id back to the activity's
 * convertIdToAction.
 */
package com.zalnevio.qwixxscore

import com.zalnevio.qwixxscore.database.QwixxAction

class OnCreateUiThread(private val task: OnCreateDoAsync, private val action: QwixxAction) :
    (MainActivity) -> Unit {
    override fun invoke(it: MainActivity) {
        task.activity.convertIdToAction(action.pressedButton)
    }
}
