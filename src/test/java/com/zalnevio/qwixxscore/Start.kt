package com.zalnevio.qwixxscore

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import org.jetbrains.anko.doAsync
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app as Android would, under Robolectric: MainActivity with its application from the
 * manifest. Once the stored actions are replayed it prints what the sheet shows. It is not part of
 * the test run and asserts nothing: `mvn -q test -Dtest=Start`.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val sheet = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Unit.doAsync {}.get()
        shadowOf(Looper.getMainLooper()).idle()
        println(sheet.title)
        for (colour in listOf("Red", "Yellow", "Green", "Blue")) {
            val cells = (2..12).map {
                sheet.findViewById<Button>(sheet.resources.getIdentifier("btn$colour$it", "id", sheet.packageName)).text
            }
            println("$colour: ${cells.joinToString(" ")}")
        }
        val scores = sheet.findViewById<ViewGroup>(R.id.layoutScore)
        val shown = (0 until scores.childCount).map { scores.getChildAt(it) as Button }.filter { it.visibility == View.VISIBLE }
        println("Scores: ${shown.joinToString(" ") { it.text }}")
    }
}
