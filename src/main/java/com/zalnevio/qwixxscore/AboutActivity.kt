/*
 * Shows the about layout as its own screen, with an up arrow in the action bar.
 */
package com.zalnevio.qwixxscore

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

class AboutActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }
}
