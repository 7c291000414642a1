package com.zalnevio.qwixxscore

import com.zalnevio.qwixxscore.database.QwixxAction

class OnCreateUiThread(private val listener: OnCreateDoAsync, private val action: QwixxAction) :
    (MainActivity) -> Unit {
    /**
     * Called once per stored action to replay its button id on the UI thread.
     */
    override fun invoke(it: MainActivity) {
        listener.activity.convertIdToAction(action.pressedButton)
    }
}
