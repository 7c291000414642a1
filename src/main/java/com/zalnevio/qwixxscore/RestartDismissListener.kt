/*
 * Click handler that closes its dialog and nothing else, leaving the game state untouched.
 */
package com.zalnevio.qwixxscore

import android.view.View

import com.afollestad.materialdialogs.MaterialDialog

class RestartDismissListener(private val dialog: MaterialDialog) :
    View.OnClickListener {
    override fun onClick(view: View?) {
        dialog.dismiss()
    }
}
