/*
 * Click handler that only closes the dialog it was given and has no other effect.
 */
package com.zalnevio.qwixxscore

import android.view.View

import com.afollestad.materialdialogs.MaterialDialog

class GameIsFinishedDismissListener(private val dialog: MaterialDialog) : View.OnClickListener {
    override fun onClick(view: View?) {
        dialog.dismiss()
    }
}
