/*
 * Exercises the score sheet end to end under Robolectric. Each test opens MainActivity through
 * start, which first writes the given settings. It then taps views found by their id names and
 * reads back texts, enabled states, lock icons, the end dialog and the stored action codes. Every
 * start and every tap is followed by settle, because the sheet's work runs on the single doAsync
 * thread and its results return through the main looper. Settings written by one start stay in
 * place for later starts in the same test, so a later start() with no arguments reuses them.
 */
package com.zalnevio.qwixxscore

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.PreferenceManager
import com.zalnevio.qwixxscore.database.QwixxDatabase
import org.jetbrains.anko.doAsync
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Drives the sheet as a player does: taps on MainActivity's views, the real Room table, the
 * background thread waited for and the main looper idled before the screen is read back.
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Closes the database held in the private static INSTANCE field and sets that field to null by
     * reflection, so nothing from the previous test's database stays open in this one.
     */
    @Before
    fun freshDatabase() {
        // The database is a process-wide singleton, while each test has its own files.
        val instance = QwixxDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
        (instance.get(null) as QwixxDatabase?)?.close()
        instance.set(null, null)
    }

    /**
     * Waits until both the background thread and the main looper have run out of work, so
     * assertions see the finished state.
     */
    private fun settle() = repeat(3) {
        // The executor has one thread and runs tasks in the order given, so waiting on an empty
        // task returns only after every task submitted before it has finished.
        Unit.doAsync {}.get()
        // Runs the blocks that uiThread posted to the main looper. Three rounds also settle
        // background work that a posted block submits in turn.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Writes the given settings, opens a new MainActivity with the optional intent and settles it,
     * so the replay of stored actions is complete when the sheet is returned.
     */
    private fun start(vararg settings: Pair<String, Any>, intent: Intent? = null): MainActivity {
        val editor = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
        // Booleans go in with putBoolean; every other value is cast to String, so any other type
        // throws ClassCastException.
        for ((key, value) in settings) if (value is Boolean) editor.putBoolean(key, value) else editor.putString(key, value as String)
        // commit writes synchronously, so onCreate already reads the new values.
        editor.commit()
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().also { settle() }
    }

    /**
     * Resolves a view from its id name at run time, so a tap can be written as a colour plus a
     * number, such as btnRed5.
     */
    private fun MainActivity.view(name: String): View = findViewById(resources.getIdentifier(name, "id", packageName))
    private fun MainActivity.text(name: String) = (view(name) as TextView).text.toString()
    /**
     * Settles after each click, so each tap sees the state left by the one before it.
     */
    private fun MainActivity.tap(vararg names: String) = names.forEach { view(it).performClick(); settle() }
    /**
     * Texts of the eleven cells, listed by id suffix 2 to 12; for Green and Blue that list is the
     * printed numbers reversed.
     */
    private fun MainActivity.row(colour: String) = (2..12).map { text("btn$colour$it") }
    /**
     * Texts of the six score boxes in a fixed order: four rows, penalties, total.
     */
    private fun MainActivity.scores() = listOf("Red", "Yellow", "Green", "Blue", "Malus", "Total").map { text("btn${it}Score") }
    /**
     * The drawable resource the lock icon was created from, for comparison with R.drawable ids.
     */
    private fun MainActivity.icon(lock: String) = shadowOf((view(lock) as ImageButton).drawable).createdFromResId
    /**
     * Runs the DAO query on the background thread and blocks on it, so the codes cover every tap
     * already settled, in table order.
     */
    private fun MainActivity.stored(): List<Int> {
        var codes = emptyList<Int>()
        doAsync { codes = myDataBase.qwixxDatabaseDao.getAllActions().map { it.pressedButton } }.get()
        return codes
    }

    /** The end dialog's text while it shows, else null. */
    private fun endScore() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        ?.findViewById<TextView>(R.id.textEndScore)?.text?.toString()

    /**
     * The printed numbers of a classic Red or Yellow row; Green and Blue print them reversed.
     */
    private val classic = (2..12).map { "$it" }

    @Test
    fun startShowsBlankClassicSheet() {
        val sheet = start()
        assertEquals("Qwixxscore: ${sheet.getString(R.string.game_mode_classic)}", sheet.title)
        assertEquals(classic, sheet.row("Red"))
        assertEquals(classic, sheet.row("Yellow"))
        assertEquals(classic.reversed(), sheet.row("Green"))
        assertEquals(classic.reversed(), sheet.row("Blue"))
        assertEquals(List(6) { "0" }, sheet.scores())
        // The 12 cell of every row starts disabled.
        for (colour in listOf("Red", "Yellow", "Green", "Blue")) assertFalse(sheet.view("btn${colour}12").isEnabled)
    }

    @Test
    fun markGreysCellsToTheLeftAndScores() {
        val sheet = start()
        sheet.tap("btnRed5")
        assertEquals("\u2464", sheet.text("btnRed5"))
        for (n in 2..4) assertFalse(sheet.view("btnRed$n").isEnabled)
        // One mark scores 1 in the row and 1 in the total, and exactly one action is stored.
        assertEquals(listOf("1", "0", "0", "0", "0", "1"), sheet.scores())
        assertEquals(listOf(0x0103), sheet.stored())

        sheet.tap("btnRed7")
        assertFalse(sheet.view("btnRed6").isEnabled)
        // Two marks score 1 + 2 = 3.
        assertEquals("3", sheet.text("btnRedScore"))
        // Tapping a marked cell again clears it: the score drops back to 1 and cell 6 opens again.
        sheet.tap("btnRed7")
        assertEquals("7", sheet.text("btnRed7"))
        assertTrue(sheet.view("btnRed6").isEnabled)
        assertEquals("1", sheet.text("btnRedScore"))
        // The clearing tap is stored as a third action rather than deleting the first one.
        assertEquals(3, sheet.stored().size)
    }

    @Test
    fun twelveCellOpensAfterFiveMarksAndClosesTheRow() {
        val sheet = start()
        sheet.tap("btnRed2", "btnRed3", "btnRed4", "btnRed5")
        assertFalse(sheet.view("btnRed12").isEnabled)
        sheet.tap("btnRed6")
        // The fifth mark, 6 after 2 to 5, is the one that opens the 12 cell.
        assertTrue(sheet.view("btnRed12").isEnabled)
        sheet.tap("btnRed12")
        assertEquals("\u246B", sheet.text("btnRed12"))
        // Marks 2 to 6 and 12 are six marks, and the closed row counts one more: 1+2+...+7 = 28.
        assertEquals("28", sheet.text("btnRedScore"))
        assertEquals(R.drawable.ic_mood_black_30dp, sheet.icon("btnRedLock"))
        assertFalse(sheet.view("btnRedLock").isEnabled)
        assertEquals(0x010A, sheet.stored().last())
        assertNull(endScore())

        sheet.tap("btnYellow2", "btnYellow3", "btnYellow4", "btnYellow5", "btnYellow6", "btnYellow12")
        // A second row closed the same way adds another 28, and two closed rows end the game with
        // 56.
        assertEquals("score : 56", endScore())
    }

    @Test
    fun lockGreysTheRowAndTwoLocksEndTheGame() {
        val sheet = start()
        sheet.tap("btnRed5", "btnRedLock")
        // Locking greys out the whole row, including cells to the right of the last mark.
        assertTrue((2..12).none { sheet.view("btnRed$it").isEnabled })
        assertEquals(R.drawable.ic_lock_black_30dp, sheet.icon("btnRedLock"))
        assertEquals(0x012C, sheet.stored().last())
        assertNull(endScore())
        sheet.tap("btnYellowLock")
        // The Red lock adds nothing to the single mark on cell 5, so the end score is 1.
        assertEquals("score : 1", endScore())
    }

    @Test
    fun penaltiesCrossBoxesInOrderAndTheFourthEndsTheGame() {
        val sheet = start()
        sheet.tap("btnMalus1")
        // Penalty boxes are crossed left to right, showing a cross and leaving the others blank.
        assertEquals(listOf("\u2718", "", "", ""), (1..4).map { sheet.text("btnMalus$it") })
        assertEquals(listOf("5", "-5"), sheet.scores().takeLast(2))
        sheet.tap("btnMalus2", "btnMalus3")
        assertNull(endScore())
        sheet.tap("btnMalus4")
        // Each penalty costs 5, so four give 20 in the penalty box and -20 in the total.
        assertEquals(listOf("20", "-20"), sheet.scores().takeLast(2))
        assertEquals("score : -20", endScore())
    }

    @Test
    fun gameEndDialogClosesAndLaterTapsAreIgnored() {
        val sheet = start()
        // Red 2 to 6 scores 15; the fourth penalty ends the game at 15 - 20 = -5.
        sheet.tap("btnRed2", "btnRed3", "btnRed4", "btnRed5", "btnRed6", "btnMalus1", "btnMalus2", "btnMalus3", "btnMalus4")
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("score : -5", endScore())
        dialog.findViewById<View>(R.id.btnEndOk).performClick()
        assertFalse(dialog.isShowing)

        // After the end dialog is closed, cell and lock taps change nothing.
        sheet.tap("btnRed7", "btnRed12", "btnGreenLock")
        assertEquals(listOf("7", "12"), listOf(sheet.text("btnRed7"), sheet.text("btnRed12")))
        assertTrue(sheet.view("btnGreenLock").isEnabled)
        assertEquals(listOf("15", "0", "0", "0", "20", "-5"), sheet.scores())
        // Five marks plus four penalties make nine stored actions; the ignored taps store none.
        assertEquals(9, sheet.stored().size)
    }

    @Test
    fun undoRevertsTheNewestActionAndDeletesIt() {
        val sheet = start()
        // Undo on an empty table changes nothing.
        sheet.tap("btnUndo")
        assertEquals(List(6) { "0" }, sheet.scores())

        sheet.tap("btnRed5", "btnBlueLock", "btnUndo")
        assertEquals(R.drawable.ic_lock_open_black_30dp, sheet.icon("btnBlueLock"))
        assertTrue(sheet.view("btnBlueLock").isEnabled)
        // Undo deletes only the newest stored action, here the Blue lock.
        assertEquals(listOf(0x0103), sheet.stored())
        sheet.tap("btnUndo")
        assertEquals(classic, sheet.row("Red"))
        assertTrue((2..11).all { sheet.view("btnRed$it").isEnabled })
        assertEquals(List(6) { "0" }, sheet.scores())
        // A second undo reverts the mark on 5 and leaves the table empty.
        assertEquals(emptyList<Int>(), sheet.stored())
    }

    @Test
    fun restartYesEmptiesTheTableAndNoKeepsIt() {
        val sheet = start()
        sheet.tap("btnRed5", "btnRestart")
        // No closes the dialog and keeps both the sheet and the stored action.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnrestartNo).performClick()
        settle()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertEquals("\u2464", sheet.text("btnRed5"))
        assertEquals(1, sheet.stored().size)

        sheet.tap("btnRestart")
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnrestartYes).performClick()
        settle()
        // Yes empties the table and finishes this sheet after starting a new MainActivity, which
        // the test then builds from that intent.
        assertTrue(sheet.isFinishing)
        val next = shadowOf(sheet).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        val fresh = start(intent = next)
        assertEquals(classic, fresh.row("Red"))
        assertEquals(List(6) { "0" }, fresh.scores())
        assertEquals(emptyList<Int>(), fresh.stored())
    }

    @Test
    fun newSheetReplaysTheStoredActionsOfTheSameMode() {
        // The first sheet stores four actions; the second start() replays them into a new
        // activity.
        start().tap("btnRed5", "btnYellow3", "btnGreenLock", "btnMalus1")
        val resumed = start()
        assertEquals("\u2464", resumed.text("btnRed5"))
        assertEquals("\u2462", resumed.text("btnYellow3"))
        assertEquals(R.drawable.ic_lock_black_30dp, resumed.icon("btnGreenLock"))
        // Red 1 + Yellow 1 - 5 for one penalty = -3; the Green lock adds nothing.
        assertEquals(listOf("1", "1", "0", "0", "5", "-3"), resumed.scores())
        assertEquals(4, resumed.stored().size)

        val lastSheetWithSixCells = listOf("key_mode" to "8", "sheet_id" to "5", "key_unlock_threshold" to true)
        // In chain mode, sheet 5 with the six-cell setting, one tap on Red 6 marks Red 6 and
        // Yellow 6, and a new start with the same settings shows both again.
        start(*lastSheetWithSixCells.toTypedArray()).tap("btnRed6")
        assertEquals(listOf("\u2465", "\u2465"), start().let { listOf(it.text("btnRed6"), it.text("btnYellow6")) })
        start("key_unlock_threshold" to false).tap("btnRed6")
        // Starting on sheet 1 finds the table empty.
        assertEquals(emptyList<Int>(), start("sheet_id" to "1", "key_unlock_threshold" to true).stored())

        // A sheet in another mode starts blank, with nothing stored.
        val otherMode = start("key_mode" to "3")
        assertEquals(List(6) { "0" }, otherMode.scores())
        assertEquals(emptyList<Int>(), otherMode.stored())
    }

    @Test
    fun settingsOpenFromTheMenuAndUpRecreatesTheSheet() {
        val sheet = start()
        shadowOf(sheet).clickMenuItem(R.id.menu_settings)
        val intent = shadowOf(sheet).nextStartedActivity
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
        val fragment = settings.supportFragmentManager.findFragmentById(R.id.settings) as SettingsActivity.SettingsFragment
        val keys = listOf("key_dark_theme", "key_hide", "key_nb_lines", "key_unlock_threshold", "key_mode", "color_scoring", "sheet_id")
        // The settings screen lists its seven preferences in this order.
        assertEquals(keys, (0 until fragment.preferenceScreen.preferenceCount).map { fragment.preferenceScreen.getPreference(it).key })
        fragment.findPreference<androidx.preference.ListPreference>("key_mode")!!.value = "3"

        val up = settings.supportParentActivityIntent!!
        assertEquals(MainActivity::class.java.name, up.component?.className)
        // The up intent opens a MainActivity that reads the changed mode and shows the numbers
        // title.
        assertEquals("Qwixxscore: ${sheet.getString(R.string.game_mode_numbers)}", start(intent = up).title)
    }

    @Test
    fun aboutOpensFromTheMenu() {
        val sheet = start()
        shadowOf(sheet).clickMenuItem(R.id.menu_about)
        val about = Robolectric.buildActivity(AboutActivity::class.java, shadowOf(sheet).nextStartedActivity).setup().get()
        // The about layout's root view is a single TextView holding the about string.
        val shown = about.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as TextView
        assertEquals(about.getString(R.string.about), shown.text.toString())
        assertEquals(MainActivity::class.java.name, about.supportParentActivityIntent?.component?.className)
    }
    @Test
    fun shuffledColoursPaintCellsAndScoreByCellColourOrRow() {
        val byColour = start("key_mode" to "2")
        assertEquals("Qwixxscore: ${byColour.getString(R.string.game_mode_colors)}", byColour.title)
        // In colour mode, cell Red 2 is printed and painted yellow, while Red 12 keeps a red
        // background.
        assertEquals(byColour.MY_YELLOW, (byColour.view("btnRed2") as TextView).currentTextColor)
        assertEquals(byColour.MY_YELLOW, (byColour.view("btnRedBG2").background as ColorDrawable).color)
        assertEquals(byColour.MY_RED, (byColour.view("btnRedBG12").background as ColorDrawable).color)
        byColour.tap("btnRed2")
        // By default a mark scores for the colour of its cell, so Red 2 adds to Yellow.
        assertEquals(listOf("0", "1"), byColour.scores().take(2))

        val byRow = start("key_mode" to "2", "color_scoring" to "2")
        // This sheet replays the Red 2 tap stored above, and with color_scoring "2" it scores that
        // mark for its row instead.
        assertEquals(listOf("1", "0"), byRow.scores().take(2))
    }

    @Test
    fun shuffledNumbersPrintTheirOwnOrder() {
        val sheet = start("key_mode" to "3")
        assertEquals("Qwixxscore: ${sheet.getString(R.string.game_mode_numbers)}", sheet.title)
        // In numbers mode the Red row prints 10, 6, 2 in its first three cells.
        assertEquals(listOf("10", "6", "2"), sheet.row("Red").take(3))
        sheet.tap("btnRed2")
        // A marked cell shows its own printed number, circled, and not the number in its id.
        assertEquals("\u2469", sheet.text("btnRed2"))
        assertEquals("1", sheet.text("btnRedScore"))
    }

    @Test
    fun stepsShowTheStepBoxAndScoreTheSheetCells() {
        // Sheet 2 in steps mode shows (B) in the title and makes the extra step score box visible.
        val sheet = start("key_mode" to "4", "sheet_id" to "2")
        assertEquals("Qwixxscore: ${sheet.getString(R.string.game_mode_steps)} (B)", sheet.title)
        assertEquals(View.VISIBLE, sheet.view("btnBlackScore").visibility)
        sheet.tap("btnRed2", "btnBlue2")
        // Marks on Red 2 and Blue 2 add 1 to the step box, giving a total of 1 + 1 + 1 = 3.
        assertEquals("1", sheet.text("btnBlackScore"))
        assertEquals("3", sheet.text("btnTotalScore"))
        assertEquals(0x4400 or 33, sheet.stored().last())
        // Undo takes the step point back as well.
        sheet.tap("btnUndo")
        assertEquals("0", sheet.text("btnBlackScore"))
    }

    @Test
    fun chainMarksAndUndoesBothCellsOfAPair() {
        val sheet = start("key_mode" to "8")
        assertEquals("Qwixxscore: ${sheet.getString(R.string.game_mode_chain)} (A)", sheet.title)
        // In chain mode one tap marks a pair of cells and is stored as a single action.
        sheet.tap("btnRed6")
        assertEquals(listOf("\u2465", "\u2465"), listOf(sheet.text("btnRed6"), sheet.text("btnYellow6")))
        // Each cell of the pair scores 1 in its own row, so the total is 2.
        assertEquals(listOf("1", "1", "0", "0", "0", "2"), sheet.scores())
        assertEquals(listOf(0x2804), sheet.stored())
        sheet.tap("btnUndo")
        // One undo clears both cells of the pair.
        assertEquals(listOf("6", "6"), listOf(sheet.text("btnRed6"), sheet.text("btnYellow6")))
        assertEquals("0", sheet.text("btnTotalScore"))
    }

    @Test
    fun hiddenModeShowsQuestionMarksUntilTheEnd() {
        val sheet = start("key_hide" to true)
        sheet.tap("btnRed5")
        // With key_hide, every score box shows a question mark while the game runs.
        assertEquals(List(6) { "?" }, sheet.scores())
        sheet.tap("btnMalus1", "btnMalus2", "btnMalus3", "btnMalus4")
        assertEquals("score : -19", endScore())
        // At the end the real scores appear: 1 - 20 = -19.
        assertEquals(listOf("1", "0", "0", "0", "20", "-19"), sheet.scores())
    }

    @Test
    fun darkThemeTurnsNightModeOn() {
        // The dark theme setting sets the process-wide default night mode when the sheet starts.
        start("key_dark_theme" to true)
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        start("key_dark_theme" to false)
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
    }
    // The rules the jobs rest on.

    @Test
    fun sixCellSettingOpensTheTwelveCellLaterAndUndoGreysItAgain() {
        val sheet = start("key_unlock_threshold" to true)
        // Green prints 12 to 2, so these taps are five marks, one short of the six this setting
        // needs.
        sheet.tap("btnGreen2", "btnGreen3", "btnGreen4", "btnGreen5", "btnGreen6")
        assertFalse(sheet.view("btnGreen12").isEnabled)
        sheet.tap("btnGreen7")
        // The sixth mark opens the 12 cell.
        assertTrue(sheet.view("btnGreen12").isEnabled)
        assertEquals(0x10100 or 27, sheet.stored().last())
        sheet.tap("btnUndo")
        // Undoing that sixth mark greys the 12 cell again.
        assertFalse(sheet.view("btnGreen12").isEnabled)
    }

    @Test
    fun threeRowsSettingEndsOnlyOnTheThirdClosedRow() {
        val sheet = start("key_nb_lines" to true)
        // With key_nb_lines, two locked rows do not end the game.
        sheet.tap("btnRedLock", "btnYellowLock")
        assertNull(endScore())
        sheet.tap("btnBlue2", "btnBlue3", "btnBlue4", "btnBlue5", "btnBlue6", "btnBlue12")
        // Closing Blue as the third row ends it: Blue scores 28 and the locks add nothing.
        assertEquals("score : 28", endScore())
    }

    @Test
    fun undoReopensAClosedRowFromItsLastMark() {
        val sheet = start()
        sheet.tap("btnRed2", "btnRed3", "btnRed4", "btnRed5", "btnRed6", "btnRed12", "btnUndo")
        // Undoing the closing mark reopens the 12 cell and the lock, and leaves 1+2+3+4+5 = 15.
        assertEquals("12", sheet.text("btnRed12"))
        assertTrue(sheet.view("btnRed12").isEnabled)
        assertEquals(R.drawable.ic_lock_open_black_30dp, sheet.icon("btnRedLock"))
        assertTrue(sheet.view("btnRedLock").isEnabled)
        assertEquals("15", sheet.text("btnRedScore"))

        // This undoes mark 6, locks Red, then undoes the lock. Cells left of the last mark stay
        // grey, 7 opens again, and with four marks the 12 cell stays shut.
        sheet.tap("btnUndo", "btnRedLock", "btnUndo")
        assertFalse(sheet.view("btnRed5").isEnabled)
        assertTrue(sheet.view("btnRed7").isEnabled)
        assertFalse(sheet.view("btnRed12").isEnabled)
    }

    @Test
    fun undoAfterTheEndReopensTheGame() {
        val sheet = start()
        sheet.tap("btnMalus1", "btnMalus2", "btnMalus3", "btnMalus4")
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnEndOk).performClick()
        sheet.tap("btnUndo")
        // Undo after the end removes the fourth penalty and lets play go on.
        assertEquals(listOf("\u2718", "\u2718", "\u2718", ""), (1..4).map { sheet.text("btnMalus$it") })
        sheet.tap("btnRed5")
        assertEquals("\u2464", sheet.text("btnRed5"))
        sheet.tap("btnMalus4")
        // A fourth penalty ends the game again: 1 - 20 = -19.
        assertEquals("score : -19", endScore())
    }

    @Test
    fun replayOfAnEndedGameShowsTheEndAgain() {
        start().tap("btnRed5", "btnMalus1", "btnMalus2", "btnMalus3", "btnMalus4")
        ShadowDialog.getLatestDialog().dismiss()
        val resumed = start()
        // Replaying a finished game shows the end dialog again.
        assertEquals("score : -19", endScore())
        resumed.tap("btnRed6")
        // Taps on the replayed, ended sheet are ignored.
        assertEquals("6", resumed.text("btnRed6"))
    }
}
