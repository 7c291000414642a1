/*
 * Restart handler that closes the dialog and launches a new MainActivity. It then empties the
 * stored action history on a background thread through RestartDoAsync and finishes the current
 * activity.
 */
package com.zalnevio.qwixxscore

import android.content.Intent
import android.view.View

import com.afollestad.materialdialogs.MaterialDialog

import org.jetbrains.anko.doAsync

class RestartClickListener(val activity: MainActivity, private val dialog: MaterialDialog) :
    View.OnClickListener {
    override fun onClick(view: View?) {
        dialog.dismiss()
        val intent = Intent(activity, MainActivity::class.java)
        activity.startActivity(intent)
        activity.doAsync(RestartDoAsync(this))
        activity.finish()
    }
}
