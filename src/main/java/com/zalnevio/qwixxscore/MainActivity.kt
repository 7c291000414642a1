/*
 * Keeps score for a dice-game sheet of four colored rows of eleven cells, with four penalty boxes,
 * four row lock buttons and score buttons. Each tap handler turns the view into a numeric action
 * code, ORs in the variant bits of myVariant, inserts the code into the database on a background
 * thread and calls the matching apply function. The apply function toggles the cell, penalty or
 * lock and refreshes the scores through updateAllBtnScore. convertIdToAction sends a stored code
 * to those same apply functions, so replaying the codes in order rebuilds a game, and applying one
 * code a second time reverses it. Game state is split between the counters and lock flags held
 * here and the button texts: a cell counts as marked when its text is in listCheckedVals. onCreate
 * must set the value and color maps, the variant lists and myVariant before the stored history is
 * read.
 */
package com.zalnevio.qwixxscore

import android.content.Intent
import android.content.SharedPreferences
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.preference.PreferenceManager
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.zalnevio.qwixxscore.database.QwixxAction
import com.zalnevio.qwixxscore.database.QwixxDatabase
import org.jetbrains.anko.doAsync
import timber.log.Timber

class MainActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any handler can run; every tap handler and the replay path
     * insert through it.
     */
    lateinit var myDataBase: QwixxDatabase
    /**
     * Default shared preferences, created on first use. Every game option (theme, hidden scores,
     * line limit, unlock threshold, mode, color scoring, sheet) is read from here, and only in
     * onCreate.
     */
    val prefs: SharedPreferences by lazy {
        PreferenceManager.getDefaultSharedPreferences(this)
    }

    /**
     * Mark counters used as indexes into mapScoring. A normal cell adds 1 and a 12 cell adds 2.
     * When myScoringColor is 1, a mark is counted by the color of the cell rather than by its row.
     */
    private var nbRed: Int = 0
    private var nbYellow: Int = 0
    private var nbGreen: Int = 0
    private var nbBlue: Int = 0
    /**
     * Five points per crossed penalty box, so 0 to 20. It is subtracted from the total.
     */
    private var scoreMalus: Int = 0
    /**
     * Triangular score for nbSteps, recomputed after every cell or 12 toggle and added to the
     * total.
     */
    private var scoreSteps: Int = 0
    private var scoreTotal: Int = 0
    /**
     * Number of closed rows, closed either by marking a 12 cell or by a lock button. The game ends
     * when it reaches maxLockedLines.
     */
    private var nbLocked: Int = 0
    /**
     * Toggled only by applyLockedAction. While a row's flag is true, applybtnAction leaves that
     * row's 12 cell disabled whatever the mark count.
     */
    private var isRedLocked: Boolean = false
    private var isYellowLocked: Boolean = false
    private var isGreenLocked: Boolean = false
    private var isBlueLocked: Boolean = false
    /**
     * Once true, cell, 12, penalty and lock taps are ignored, and updateAllBtnScore shows real
     * values even in hidden mode.
     */
    var isGameFinished: Boolean = false
    /**
     * Set from bits 10 and 11 of myVariant. They guard every use of myCurBtnChainList and
     * myCurBtnStepList, which are initialized only in their own mode.
     */
    var isChain: Boolean = false
    var isSteps: Boolean = false
    var isDarkTheme: Boolean = false
    /**
     * When true, score buttons show "?" until the game is finished.
     */
    var isHiddenMode: Boolean = false
    var myTitle: String = ""
    /**
     * High bits of every stored action code. Bits 8 and up come from key_mode shifted left by 8,
     * bit 16 is set for the six-cell unlock rule, and the sheet number is added from bit 13.
     * Replay reads only the low byte, so these bits are recorded but not used to rebuild the
     * sheet.
     */
    var myVariant: Int = 0x0100
    /**
     * Sheet number read from preferences in step and chain modes. It selects a list as index
     * mySheetId - 1 and a letter in mapSheetId, so only 1 to 5 are usable.
     */
    var mySheetId: Int = 1
    /**
     * Value 1 means score by cell color. It can only be 1 in the shuffled colors mode; the other
     * modes force 2, which means score by row.
     */
    var myScoringColor: Int = 2
    /**
     * Reentry guard for chain mode, so that the linked cell applied from applybtnAction does not
     * link back to the cell that triggered it.
     */
    var isChainingOnGoing: Boolean = false
    /**
     * Closed rows needed to end the game: 3 when key_nb_lines is set, otherwise 2.
     */
    var maxLockedLines: Int = 2
    /**
     * Marks needed in a row before its 12 cell is enabled: 6 when key_unlock_threshold is set,
     * otherwise 5.
     */
    var minNbCellsToUnlock: Int = 5

    /**
     * Color ints resolved on first use. Besides painting views, they are compared by value in
     * applybtnAction and applybtn12Action to choose which row counter a mark feeds.
     */
    val MY_RED: Int by lazy {
        getColor(R.color.myRed)
    }
    val MY_YELLOW: Int by lazy {
        getColor(R.color.myYellow)
    }
    val MY_GREEN: Int by lazy {
        getColor(R.color.myGreen)
    }
    val MY_BLUE: Int by lazy {
        getColor(R.color.myBlue)
    }
    val MY_BLACK: Int by lazy {
        getColor(R.color.myBlack)
    }
    val MY_WHITE: Int by lazy {
        getColor(R.color.myWhite)
    }

    /**
     * Entry i shows position 2+i, so entry 10 is the 12 cell. onBtnClick numbers red entries 0 to
     * 10, which makes the last one 0x0A, the code convertIdToAction sends to applybtn12Action.
     */
    private val myBtnRedList: List<Button> by lazy {
        listOf(
            findViewById(R.id.btnRed2),
            findViewById(R.id.btnRed3),
            findViewById(R.id.btnRed4),
            findViewById(R.id.btnRed5),
            findViewById(R.id.btnRed6),
            findViewById(R.id.btnRed7),
            findViewById(R.id.btnRed8),
            findViewById(R.id.btnRed9),
            findViewById(R.id.btnRed10),
            findViewById(R.id.btnRed11),
            findViewById(R.id.btnRed12)
        )
    }

    /**
     * Same layout as the red row. Action codes for this row are 11 plus the index.
     */
    private val myBtnYellowList: List<Button> by lazy {
        listOf(
            findViewById(R.id.btnYellow2),
            findViewById(R.id.btnYellow3),
            findViewById(R.id.btnYellow4),
            findViewById(R.id.btnYellow5),
            findViewById(R.id.btnYellow6),
            findViewById(R.id.btnYellow7),
            findViewById(R.id.btnYellow8),
            findViewById(R.id.btnYellow9),
            findViewById(R.id.btnYellow10),
            findViewById(R.id.btnYellow11),
            findViewById(R.id.btnYellow12)
        )
    }

    /**
     * Views are kept in position order here. The descending numbers shown in classic mode come
     * from mapGreenVals, not from this order.
     */
    private val myBtnGreenList: List<Button> by lazy {
        listOf(
            findViewById(R.id.btnGreen2),
            findViewById(R.id.btnGreen3),
            findViewById(R.id.btnGreen4),
            findViewById(R.id.btnGreen5),
            findViewById(R.id.btnGreen6),
            findViewById(R.id.btnGreen7),
            findViewById(R.id.btnGreen8),
            findViewById(R.id.btnGreen9),
            findViewById(R.id.btnGreen10),
            findViewById(R.id.btnGreen11),
            findViewById(R.id.btnGreen12)
        )
    }

    /**
     * Action codes for this row are 33 plus the index, so its 12 cell is 0x2B.
     */
    private val myBtnBlueList: List<Button> by lazy {
        listOf(
            findViewById(R.id.btnBlue2),
            findViewById(R.id.btnBlue3),
            findViewById(R.id.btnBlue4),
            findViewById(R.id.btnBlue5),
            findViewById(R.id.btnBlue6),
            findViewById(R.id.btnBlue7),
            findViewById(R.id.btnBlue8),
            findViewById(R.id.btnBlue9),
            findViewById(R.id.btnBlue10),
            findViewById(R.id.btnBlue11),
            findViewById(R.id.btnBlue12)
        )
    }

    /**
     * Steps sheet A: one cell for each position 2 to 12, each taken from one of the rows. In steps
     * mode these cells get a thick sub-stroke, and marking or unmarking one moves nbSteps.
     */
    private val myBtnStepAList: List<Button> by lazy {
        listOf(
            findViewById(R.id.btnYellow2),
            findViewById(R.id.btnGreen3),
            findViewById(R.id.btnBlue4),
            findViewById(R.id.btnGreen5),
            findViewById(R.id.btnYellow6),
            findViewById(R.id.btnRed7),
            findViewById(R.id.btnYellow8),
            findViewById(R.id.btnGreen9),
            findViewById(R.id.btnBlue10),
            findViewById(R.id.btnGreen11),
            findViewById(R.id.btnYellow12)
        )
    }

    private val myBtnStepBList: List<Button> by lazy {
        listOf(
            findViewById(R.id.btnBlue2),
            findViewById(R.id.btnGreen3),
            findViewById(R.id.btnYellow4),
            findViewById(R.id.btnRed5),
            findViewById(R.id.btnYellow6),
            findViewById(R.id.btnGreen7),
            findViewById(R.id.btnBlue8),
            findViewById(R.id.btnGreen9),
            findViewById(R.id.btnYellow10),
            findViewById(R.id.btnRed11),
            findViewById(R.id.btnYellow12)
        )
    }

    private val myBtnStepCList: List<Button> by lazy {
        listOf(
            findViewById(R.id.btnGreen2),
            findViewById(R.id.btnBlue3),
            findViewById(R.id.btnGreen4),
            findViewById(R.id.btnYellow5),
            findViewById(R.id.btnRed6),
            findViewById(R.id.btnYellow7),
            findViewById(R.id.btnGreen8),
            findViewById(R.id.btnBlue9),
            findViewById(R.id.btnGreen10),
            findViewById(R.id.btnYellow11),
            findViewById(R.id.btnRed12)
        )
    }

    private val myBtnStepDList: List<Button> by lazy {
        listOf(
            findViewById(R.id.btnYellow2),
            findViewById(R.id.btnRed3),
            findViewById(R.id.btnYellow4),
            findViewById(R.id.btnGreen5),
            findViewById(R.id.btnBlue6),
            findViewById(R.id.btnGreen7),
            findViewById(R.id.btnYellow8),
            findViewById(R.id.btnRed9),
            findViewById(R.id.btnYellow10),
            findViewById(R.id.btnGreen11),
            findViewById(R.id.btnBlue12)
        )
    }

    private val myBtnStepEList: List<Button> by lazy {
        listOf(
            findViewById(R.id.btnRed2),
            findViewById(R.id.btnYellow3),
            findViewById(R.id.btnGreen4),
            findViewById(R.id.btnBlue5),
            findViewById(R.id.btnGreen6),
            findViewById(R.id.btnYellow7),
            findViewById(R.id.btnRed8),
            findViewById(R.id.btnYellow9),
            findViewById(R.id.btnGreen10),
            findViewById(R.id.btnBlue11),
            findViewById(R.id.btnGreen12)
        )
    }

    /**
     * Indexed by mySheetId - 1, so sheet 1 uses the A list and sheet 5 the E list.
     */
    private val myBtnStepList: List<List<Button>> by lazy {
        listOf(
            myBtnStepAList,
            myBtnStepBList,
            myBtnStepCList,
            myBtnStepDList,
            myBtnStepEList
        )
    }
    /**
     * Assigned only in the steps branch of onCreate; every reader checks isSteps first, and &&
     * stops the read in the other modes.
     */
    private lateinit var myCurBtnStepList: List<Button>

    /**
     * Chain sheet A, read as pairs at indexes (0,1), (2,3) and so on. Marking or unmarking either
     * cell of a pair applies the same toggle to the other; for example, index 0 (red 6) is linked
     * to index 1 (yellow 6).
     */
    private val myBtnChainAList: List<Button> by lazy {
        listOf(
            findViewById(R.id.btnRed6),
            findViewById(R.id.btnYellow6),
            findViewById(R.id.btnRed11),
            findViewById(R.id.btnYellow11),
            findViewById(R.id.btnYellow3),
            findViewById(R.id.btnGreen3),
            findViewById(R.id.btnYellow8),
            findViewById(R.id.btnGreen8),
            findViewById(R.id.btnGreen5),
            findViewById(R.id.btnBlue5),
            findViewById(R.id.btnGreen10),
            findViewById(R.id.btnBlue10)
        )
    }

    private val myBtnChainBList: List<Button> by lazy {
        listOf(
            findViewById(R.id.btnRed4),
            findViewById(R.id.btnYellow4),
            findViewById(R.id.btnRed9),
            findViewById(R.id.btnYellow9),
            findViewById(R.id.btnYellow6),
            findViewById(R.id.btnGreen6),
            findViewById(R.id.btnYellow11),
            findViewById(R.id.btnGreen11),
            findViewById(R.id.btnGreen3),
            findViewById(R.id.btnBlue3),
            findViewById(R.id.btnGreen8),
            findViewById(R.id.btnBlue8)
        )
    }

    private val myBtnChainCList: List<Button> by lazy {
        listOf(
            findViewById(R.id.btnRed3),
            findViewById(R.id.btnYellow3),
            findViewById(R.id.btnRed8),
            findViewById(R.id.btnYellow8),
            findViewById(R.id.btnYellow6),
            findViewById(R.id.btnGreen6),
            findViewById(R.id.btnYellow11),
            findViewById(R.id.btnGreen11),
            findViewById(R.id.btnGreen4),
            findViewById(R.id.btnBlue4),
            findViewById(R.id.btnGreen9),
            findViewById(R.id.btnBlue9)
        )
    }

    private val myBtnChainDList: List<Button> by lazy {
        listOf(
            findViewById(R.id.btnRed5),
            findViewById(R.id.btnYellow5),
            findViewById(R.id.btnRed10),
            findViewById(R.id.btnYellow10),
            findViewById(R.id.btnYellow3),
            findViewById(R.id.btnGreen3),
            findViewById(R.id.btnYellow8),
            findViewById(R.id.btnGreen8),
            findViewById(R.id.btnGreen6),
            findViewById(R.id.btnBlue6),
            findViewById(R.id.btnGreen11),
            findViewById(R.id.btnBlue11)
        )
    }

    private val myBtnChainEList: List<Button> by lazy {
        listOf(
            findViewById(R.id.btnRed6),
            findViewById(R.id.btnYellow6),
            findViewById(R.id.btnRed9),
            findViewById(R.id.btnYellow9),
            findViewById(R.id.btnYellow3),
            findViewById(R.id.btnGreen3),
            findViewById(R.id.btnYellow11),
            findViewById(R.id.btnGreen11),
            findViewById(R.id.btnGreen5),
            findViewById(R.id.btnBlue5),
            findViewById(R.id.btnGreen8),
            findViewById(R.id.btnBlue8)
        )
    }

    /**
     * Chain sheets A to E, indexed by mySheetId - 1 like myBtnStepList.
     */
    private val myBtnChainList: List<List<Button>> by lazy {
        listOf(
            myBtnChainAList,
            myBtnChainBList,
            myBtnChainCList,
            myBtnChainDList,
            myBtnChainEList
        )
    }

    /**
     * Assigned only in the chain branch of onCreate; guarded by isChain wherever it is read.
     */
    private lateinit var myCurBtnChainList: List<Button>

    /**
     * Strips behind the red cells. initVariant fills each one with the color that mapRedCols gives
     * its position.
     */
    private val myBtnRedBGList: List<Button> by lazy {
        listOf(
            findViewById(R.id.btnRedBG2),
            findViewById(R.id.btnRedBG3),
            findViewById(R.id.btnRedBG4),
            findViewById(R.id.btnRedBG5),
            findViewById(R.id.btnRedBG6),
            findViewById(R.id.btnRedBG7),
            findViewById(R.id.btnRedBG8),
            findViewById(R.id.btnRedBG9),
            findViewById(R.id.btnRedBG10),
            findViewById(R.id.btnRedBG11),
            findViewById(R.id.btnRedBG12)
        )
    }

    private val myBtnYellowBGList: List<Button> by lazy {
        listOf(
            findViewById(R.id.btnYellowBG2),
            findViewById(R.id.btnYellowBG3),
            findViewById(R.id.btnYellowBG4),
            findViewById(R.id.btnYellowBG5),
            findViewById(R.id.btnYellowBG6),
            findViewById(R.id.btnYellowBG7),
            findViewById(R.id.btnYellowBG8),
            findViewById(R.id.btnYellowBG9),
            findViewById(R.id.btnYellowBG10),
            findViewById(R.id.btnYellowBG11),
            findViewById(R.id.btnYellowBG12)
        )
    }

    private val myBtnGreenBGList: List<Button> by lazy {
        listOf(
            findViewById(R.id.btnGreenBG2),
            findViewById(R.id.btnGreenBG3),
            findViewById(R.id.btnGreenBG4),
            findViewById(R.id.btnGreenBG5),
            findViewById(R.id.btnGreenBG6),
            findViewById(R.id.btnGreenBG7),
            findViewById(R.id.btnGreenBG8),
            findViewById(R.id.btnGreenBG9),
            findViewById(R.id.btnGreenBG10),
            findViewById(R.id.btnGreenBG11),
            findViewById(R.id.btnGreenBG12)
        )
    }

    private val myBtnBlueBGList: List<Button> by lazy {
        listOf(
            findViewById(R.id.btnBlueBG2),
            findViewById(R.id.btnBlueBG3),
            findViewById(R.id.btnBlueBG4),
            findViewById(R.id.btnBlueBG5),
            findViewById(R.id.btnBlueBG6),
            findViewById(R.id.btnBlueBG7),
            findViewById(R.id.btnBlueBG8),
            findViewById(R.id.btnBlueBG9),
            findViewById(R.id.btnBlueBG10),
            findViewById(R.id.btnBlueBG11),
            findViewById(R.id.btnBlueBG12)
        )
    }

    /**
     * Four penalty boxes in fill order. Their action codes are 0x30 to 0x33.
     */
    private val myBtnMalusList: List<Button> by lazy {
        listOf(
            findViewById(R.id.btnMalus1),
            findViewById(R.id.btnMalus2),
            findViewById(R.id.btnMalus3),
            findViewById(R.id.btnMalus4)
        )
    }

    /**
     * Order red, yellow, green, blue matches the action codes 0x2C to 0x2F used by
     * onBtnLockedClick and convertIdToAction.
     */
    private val myBtnLockedList: List<ImageButton> by lazy {
        listOf(
            findViewById(R.id.btnRedLock),
            findViewById(R.id.btnYellowLock),
            findViewById(R.id.btnGreenLock),
            findViewById(R.id.btnBlueLock)
        )
    }

    /**
     * The six buttons that hidden mode masks with "?". The local list of the same name in onCreate
     * holds different buttons.
     */
    private val myBtnScoreList: List<Button> by lazy {
        listOf(
            findViewById(R.id.btnRedScore),
            findViewById(R.id.btnYellowScore),
            findViewById(R.id.btnGreenScore),
            findViewById(R.id.btnBlueScore),
            findViewById(R.id.btnMalusScore),
            findViewById(R.id.btnTotalScore)
        )
    }

    /**
     * Key is the position 2 to 12 and value is the number printed on that cell. Set in onCreate
     * for the chosen grid mode.
     */
    private lateinit var mapRedVals: Map<Int, String>
    private lateinit var mapYellowVals: Map<Int, String>
    private lateinit var mapGreenVals: Map<Int, String>
    private lateinit var mapBlueVals: Map<Int, String>
    /**
     * Position to color int. Used for text and background color, and in color scoring mode to pick
     * the counter a mark feeds.
     */
    private lateinit var mapRedCols: Map<Int, Int>
    private lateinit var mapYellowCols: Map<Int, Int>
    private lateinit var mapGreenCols: Map<Int, Int>
    private lateinit var mapBlueCols: Map<Int, Int>
    /**
     * Marks currently on the chosen steps list, from 0 to 11, looked up in mapScoring for
     * scoreSteps.
     */
    private var nbSteps: Int = 0

    /**
     * Sheet number to the letter appended to the title.
     */
    private val mapSheetId: Map<Int, String> = mapOf(
        1 to "A",
        2 to "B",
        3 to "C",
        4 to "D",
        5 to "E"
    )

    /**
     * Triangular numbers n(n+1)/2: for example 5 marks give 15 and 12 marks give 78. Callers use 0
     * for a count with no entry.
     */
    private val mapScoring: Map<Int, String> = mapOf(
        0 to "0",
        1 to "1",
        2 to "3",
        3 to "6",
        4 to "10",
        5 to "15",
        6 to "21",
        7 to "28",
        8 to "36",
        9 to "45",
        10 to "55",
        11 to "66",
        12 to "78"
    )

    /**
     * Text of an unmarked cell. Index i holds the number i+2, and a cell whose text is in this
     * list is treated as unmarked.
     */
    private val listVals = listOf("2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12")
    /**
     * Text of a marked cell, at the same index as the plain number it replaces. Membership in this
     * list is how the apply functions find and count marks.
     */
    private val listCheckedVals = listOf("\u2461", "\u2462", "\u2463", "\u2464", "\u2465", "\u2466", "\u2467", "\u2468", "\u2469", "\u246A", "\u246B")
    /**
     * Text of a crossed penalty box. onBtnMalusClick picks the first box whose text differs from
     * it.
     */
    private val cross = "\u2718"


    /**
     * Rebuilds the sheet from preferences in this order: theme and layout, options, variant bits,
     * counter reset, grid maps, strokes, locked 12 cells, step or chain marks, and finally the
     * stored history through OnCreateDoAsync.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Timber.i("called onCreate")

        // Night mode is chosen here, before setContentView inflates the layout below.
        isDarkTheme = prefs.getBoolean("key_dark_theme", false)
        if (isDarkTheme) {
            AppCompatDelegate.setDefaultNightMode(
                AppCompatDelegate.MODE_NIGHT_YES
            )
        } else {
            AppCompatDelegate.setDefaultNightMode(
                AppCompatDelegate.MODE_NIGHT_NO
            )
        }

        // Every lazy view list calls findViewById, so none of them may be touched before this
        // line.
        setContentView(R.layout.activity_main)

        // Get DataBase instance
        myDataBase = QwixxDatabase.getInstance(this.applicationContext)

        // Setup options
        isHiddenMode = prefs.getBoolean("key_hide", false)
        // The line limit is read before any replay, because replayed closes compare nbLocked
        // against it.
        maxLockedLines = if (prefs.getBoolean("key_nb_lines", false)) {
            3
        } else {
            2
        }
        // The threshold also sets bit 16 of myVariant just below.
        minNbCellsToUnlock = if (prefs.getBoolean("key_unlock_threshold", false)) {
            6
        } else {
            5
        }

        // For example, key_mode "2" gives 0x0200, and with the six-cell rule 0x10200.
        myVariant = (prefs.getString("key_mode", "1")?.toInt() ?: 1) shl 8
        // Worked value: key_mode "5" with the six-cell rule gives 0x0500 or 0x10000, that is
        // 0x10500.
        if (minNbCellsToUnlock == 6) myVariant = myVariant or 0x10000
        Timber.i("Get Variant value : 0x${myVariant.toString(16)}")

        // Counters and flags start from zero so that replaying the history rebuilds the score
        // exactly once.
        nbRed = 0
        nbYellow = 0
        nbGreen = 0
        nbBlue = 0
        scoreMalus = 0
        nbLocked = 0
        isRedLocked = false
        isYellowLocked = false
        isGreenLocked = false
        isBlueLocked = false
        isGameFinished = false

        // Set Main Grid Variant
        when (myVariant and 0x0300) {
            // Bits 8 and 9 pick the grid. key_mode 2 gives 0x0200 and lands here, while key_mode 5
            // (0x0500) masks to 0x0100, falls to classic, and its 0x0400 bit selects steps further
            // down. In this mode the cells keep their classic numbers but each row shows cells of
            // mixed colors.
            0x0200 -> {
                Timber.i("Set shuffled colors game variant")
                myTitle = "Qwixxscore: ${getString(R.string.game_mode_colors)}"
                mapRedVals = mapOf(2 to "2", 3 to "3", 4 to "4", 5 to "5", 6 to "6", 7 to "7", 8 to "8", 9 to "9", 10 to "10", 11 to "11", 12 to "12")
                mapYellowVals = mapOf(2 to "2", 3 to "3", 4 to "4", 5 to "5", 6 to "6", 7 to "7", 8 to "8", 9 to "9", 10 to "10", 11 to "11", 12 to "12")
                mapGreenVals = mapOf(2 to "12", 3 to "11", 4 to "10", 5 to "9", 6 to "8", 7 to "7", 8 to "6", 9 to "5", 10 to "4", 11 to "3", 12 to "2")
                mapBlueVals = mapOf(2 to "12", 3 to "11", 4 to "10", 5 to "9", 6 to "8", 7 to "7", 8 to "6", 9 to "5", 10 to "4", 11 to "3", 12 to "2")
                mapRedCols = mapOf(2 to MY_YELLOW, 3 to MY_YELLOW, 4 to MY_YELLOW, 5 to MY_BLUE, 6 to MY_BLUE, 7 to MY_BLUE, 8 to MY_GREEN, 9 to MY_GREEN, 10 to MY_GREEN, 11 to MY_RED, 12 to MY_RED)
                mapYellowCols = mapOf(2 to MY_RED, 3 to MY_RED, 4 to MY_GREEN, 5 to MY_GREEN, 6 to MY_GREEN, 7 to MY_GREEN, 8 to MY_BLUE, 9 to MY_BLUE, 10 to MY_YELLOW, 11 to MY_YELLOW, 12 to MY_YELLOW)
                mapGreenCols = mapOf(2 to MY_BLUE, 3 to MY_BLUE, 4 to MY_BLUE, 5 to MY_YELLOW, 6 to MY_YELLOW, 7 to MY_YELLOW, 8 to MY_RED, 9 to MY_RED, 10 to MY_RED, 11 to MY_GREEN, 12 to MY_GREEN)
                mapBlueCols = mapOf(2 to MY_GREEN, 3 to MY_GREEN, 4 to MY_RED, 5 to MY_RED, 6 to MY_RED, 7 to MY_RED, 8 to MY_YELLOW, 9 to MY_YELLOW, 10 to MY_BLUE, 11 to MY_BLUE, 12 to MY_BLUE)
                // Only this mode honors color_scoring. "1" counts marks by cell color, so a
                // red-row cell painted MY_BLUE feeds nbBlue.
                myScoringColor = prefs.getString("color_scoring", "1")?.toInt() ?: 1
            }
            // Numbers mode keeps row colors but prints a fixed permutation of 2 to 12 on each row;
            // for example, red position 2 prints "10". Positions, not printed numbers, still
            // decide order and action codes.
            0x0300 -> {
                Timber.i("Set shuffled numbers game variant")
                myTitle = "Qwixxscore: ${getString(R.string.game_mode_numbers)}"
                mapRedVals = mapOf(2 to "10", 3 to "6", 4 to "2", 5 to "8", 6 to "3", 7 to "4", 8 to "12", 9 to "5", 10 to "9", 11 to "7", 12 to "11")
                mapYellowVals = mapOf(2 to "9", 3 to "12", 4 to "4", 5 to "6", 6 to "7", 7 to "2", 8 to "5", 9 to "8", 10 to "11", 11 to "3", 12 to "10")
                mapGreenVals = mapOf(2 to "8", 3 to "2", 4 to "10", 5 to "12", 6 to "6", 7 to "9", 8 to "7", 9 to "4", 10 to "5", 11 to "11", 12 to "3")
                mapBlueVals = mapOf(2 to "5", 3 to "7", 4 to "11", 5 to "9", 6 to "12", 7 to "3", 8 to "8", 9 to "10", 10 to "2", 11 to "6", 12 to "4")
                mapRedCols = mapOf(2 to MY_RED, 3 to MY_RED, 4 to MY_RED, 5 to MY_RED, 6 to MY_RED, 7 to MY_RED, 8 to MY_RED, 9 to MY_RED, 10 to MY_RED, 11 to MY_RED, 12 to MY_RED)
                mapYellowCols = mapOf(2 to MY_YELLOW, 3 to MY_YELLOW, 4 to MY_YELLOW, 5 to MY_YELLOW, 6 to MY_YELLOW, 7 to MY_YELLOW, 8 to MY_YELLOW, 9 to MY_YELLOW, 10 to MY_YELLOW, 11 to MY_YELLOW, 12 to MY_YELLOW)
                mapGreenCols = mapOf(2 to MY_GREEN, 3 to MY_GREEN, 4 to MY_GREEN, 5 to MY_GREEN, 6 to MY_GREEN, 7 to MY_GREEN, 8 to MY_GREEN, 9 to MY_GREEN, 10 to MY_GREEN, 11 to MY_GREEN, 12 to MY_GREEN)
                mapBlueCols = mapOf(2 to MY_BLUE, 3 to MY_BLUE, 4 to MY_BLUE, 5 to MY_BLUE, 6 to MY_BLUE, 7 to MY_BLUE, 8 to MY_BLUE, 9 to MY_BLUE, 10 to MY_BLUE, 11 to MY_BLUE, 12 to MY_BLUE)
                // Row scoring is forced here, whatever the color_scoring preference holds.
                myScoringColor = 2
            }
            else -> {
                // Classic grid: red and yellow ascend from 2 and green and blue descend from 12,
                // all cells in their row color.
                Timber.i("Set Classic game variant")
                myTitle = "Qwixxscore: ${getString(R.string.game_mode_classic)}"
                mapRedVals = mapOf(2 to "2", 3 to "3", 4 to "4", 5 to "5", 6 to "6", 7 to "7", 8 to "8", 9 to "9", 10 to "10", 11 to "11", 12 to "12")
                mapYellowVals = mapOf(2 to "2", 3 to "3", 4 to "4", 5 to "5", 6 to "6", 7 to "7", 8 to "8", 9 to "9", 10 to "10", 11 to "11", 12 to "12")
                mapGreenVals = mapOf(2 to "12", 3 to "11", 4 to "10", 5 to "9", 6 to "8", 7 to "7", 8 to "6", 9 to "5", 10 to "4", 11 to "3", 12 to "2")
                mapBlueVals = mapOf(2 to "12", 3 to "11", 4 to "10", 5 to "9", 6 to "8", 7 to "7", 8 to "6", 9 to "5", 10 to "4", 11 to "3", 12 to "2")
                mapRedCols = mapOf(2 to MY_RED, 3 to MY_RED, 4 to MY_RED, 5 to MY_RED, 6 to MY_RED, 7 to MY_RED, 8 to MY_RED, 9 to MY_RED, 10 to MY_RED, 11 to MY_RED, 12 to MY_RED)
                mapYellowCols = mapOf(2 to MY_YELLOW, 3 to MY_YELLOW, 4 to MY_YELLOW, 5 to MY_YELLOW, 6 to MY_YELLOW, 7 to MY_YELLOW, 8 to MY_YELLOW, 9 to MY_YELLOW, 10 to MY_YELLOW, 11 to MY_YELLOW, 12 to MY_YELLOW)
                mapGreenCols = mapOf(2 to MY_GREEN, 3 to MY_GREEN, 4 to MY_GREEN, 5 to MY_GREEN, 6 to MY_GREEN, 7 to MY_GREEN, 8 to MY_GREEN, 9 to MY_GREEN, 10 to MY_GREEN, 11 to MY_GREEN, 12 to MY_GREEN)
                mapBlueCols = mapOf(2 to MY_BLUE, 3 to MY_BLUE, 4 to MY_BLUE, 5 to MY_BLUE, 6 to MY_BLUE, 7 to MY_BLUE, 8 to MY_BLUE, 9 to MY_BLUE, 10 to MY_BLUE, 11 to MY_BLUE, 12 to MY_BLUE)
                myScoringColor = 2
            }
        }

        // Set the values in all layers
        initVariant(myBtnRedList, myBtnRedBGList, mapRedCols, mapRedVals)
        // Each call paints one row's text, text color and background strips from the maps chosen
        // above.
        initVariant(myBtnYellowList, myBtnYellowBGList, mapYellowCols, mapYellowVals)
        initVariant(myBtnGreenList, myBtnGreenBGList, mapGreenCols, mapGreenVals)
        initVariant(myBtnBlueList, myBtnBlueBGList, mapBlueCols, mapBlueVals)

        // Each row score button gets a 6 px outline in its row color and the free fill. The cast
        // requires a shape drawable as the button background.
        var myDrawable = findViewById<Button>(R.id.btnRedScore).background as GradientDrawable
        myDrawable.setStroke(6, MY_RED)
        clear(myDrawable)

        myDrawable = findViewById<Button>(R.id.btnYellowScore).background as GradientDrawable
        myDrawable.setStroke(6, MY_YELLOW)
        clear(myDrawable)

        myDrawable = findViewById<Button>(R.id.btnGreenScore).background as GradientDrawable
        myDrawable.setStroke(6, MY_GREEN)
        clear(myDrawable)

        myDrawable = findViewById<Button>(R.id.btnBlueScore).background as GradientDrawable
        myDrawable.setStroke(6, MY_BLUE)
        clear(myDrawable)

        // Set Score Grid Variant
        // Set Total Score and Lock Buttons
        val myBtnScoreList =
            listOf(findViewById<Button>(R.id.btnTotalScore), findViewById<Button>(R.id.btnMalusScore), findViewById<ImageButton>(R.id.btnRedLock), findViewById<ImageButton>(R.id.btnYellowLock), findViewById<ImageButton>(R.id.btnGreenLock), findViewById<ImageButton>(R.id.btnBlueLock))
        // The local list shadows the myBtnScoreList property and holds the total, penalty and four
        // lock buttons. Only those and the penalty boxes get the neutral stroke, so the row score
        // buttons keep the colored outlines set above.
        for (btn in listOf(myBtnScoreList, myBtnMalusList).flatten()) {
            myDrawable = btn.background as GradientDrawable
            initBtn(myDrawable)
        }

        // Set Main Grid
        for (btn in listOf(
            myBtnRedList,
            myBtnYellowList,
            myBtnGreenList,
            myBtnBlueList
        ).flatten()) {
            // Cell backgrounds are layer lists. The mainShape layer carries the free, marked or
            // locked fill and is reset here to the neutral stroke and free fill.
            myDrawable = (btn.background as LayerDrawable).findDrawableByLayerId(R.id.mainShape) as GradientDrawable
            initBtn(myDrawable)
        }
        for (btn in listOf(
            myBtnRedList,
            myBtnYellowList,
            myBtnGreenList,
            myBtnBlueList
        ).flatten()) {
            // Sub-strokes start at width 0 so that only the step or chain cells chosen below are
            // marked.
            myDrawable = (btn.background as LayerDrawable).findDrawableByLayerId(R.id.subStroke) as GradientDrawable
            initSubBtn(myDrawable)
        }

        //  Lock check 12
        var myBtn: Button = findViewById(R.id.btnRed12)
        // Every 12 cell starts disabled and grey; applybtnAction enables it once the row has
        // enough marks.
        lockButton(myBtn)
        myBtn = findViewById(R.id.btnYellow12)
        lockButton(myBtn)
        myBtn = findViewById(R.id.btnGreen12)
        lockButton(myBtn)
        myBtn = findViewById(R.id.btnBlue12)
        lockButton(myBtn)

        // Set Chain Grid Variant
        when (myVariant and 0x0C00) {
            // Bits 10 and 11 pick chain (0x0800) or steps (0x0400); the sheet number is added at
            // bit 13. For example, key_mode 8 with sheet 3 gives 0x0800 + 0x6000 = 0x6800.
            0x0800 -> {
                Timber.i("Set Qwixx Chain variant")
                isChain = true
                isSteps = false
                mySheetId = prefs.getString("sheet_id", "1")?.toInt() ?: 1
                myCurBtnChainList = myBtnChainList[mySheetId - 1]
                myVariant += (mySheetId shl 13)
                myTitle = "Qwixxscore: "+ getString(R.string.game_mode_chain) + " (${mapSheetId[mySheetId]})"
                for (btn in myCurBtnChainList) {
                    myDrawable = (btn.background as LayerDrawable).findDrawableByLayerId(R.id.subStroke) as GradientDrawable
                    // Linked cells get a dashed 10 px sub-stroke (20 px dashes, 10 px gaps), white
                    // in dark theme and black otherwise.
                    myDrawable.setStroke(10, if (isDarkTheme) MY_WHITE else MY_BLACK, 20F, 10F)
                }
            }
            0x0400 -> {
                Timber.i("Set Qwixx Steps variant")
                isChain = false
                isSteps = true
                mySheetId = prefs.getString("sheet_id", "1")?.toInt() ?: 1
                // Steps cells get a solid 14 px sub-stroke in the theme contrast color.
                myCurBtnStepList = myBtnStepList[mySheetId - 1]
                myVariant += (mySheetId shl 13)
                myTitle = "Qwixxscore: "+ getString(R.string.game_mode_steps) + " (${mapSheetId[mySheetId]})"
                for (btn in myCurBtnStepList) {
                    myDrawable = (btn.background as LayerDrawable).findDrawableByLayerId(R.id.subStroke) as GradientDrawable
                    myDrawable.setStroke(14, if (isDarkTheme) MY_WHITE else MY_BLACK)
                }
                // Steps mode shows the extra score button and narrows the four row score buttons
                // and the penalty score button to 5% of the score layout width.
                findViewById<Button>(R.id.btnBlackScore).visibility = View.VISIBLE
                val constraints = ConstraintSet()
                constraints.clone(findViewById<ConstraintLayout>(R.id.layoutScore))
                constraints.constrainPercentWidth(
                    R.id.btnRedScore,
                    0.05F
                )
                constraints.constrainPercentWidth(
                    R.id.btnYellowScore,
                    0.05F
                )
                constraints.constrainPercentWidth(
                    R.id.btnGreenScore,
                    0.05F
                )
                constraints.constrainPercentWidth(
                    R.id.btnBlueScore,
                    0.05F
                )
                constraints.constrainPercentWidth(
                    R.id.btnMalusScore,
                    0.05F
                )
                // The constraint set only changes the layout once it is applied here.
                constraints.applyTo(findViewById<ConstraintLayout>(R.id.layoutScore))
            }
            else -> {
                // Any other value of bits 10 and 11 adds no step or chain marks, and the step and
                // chain lists stay unassigned.
                isChain = false
                isSteps = false
            }
        }

        // myTitle was built in the grid branch and extended with the sheet letter in the step and
        // chain branches.
        title = myTitle

        // Grab stored values in DB, once myVariant is final: the stored variant is compared with it.
        doAsync(OnCreateDoAsync(this))

    }

    /**
     * For index i in a row list, looks up position 2+i in both maps to set the cell's text and
     * text color, then paints the matching background strip. A position missing from a map leaves
     * that view as inflated.
     */
    fun initVariant(
        btnList: List<Button>,
        btnBGList: List<Button>,
        mapCols: Map<Int, Int>,
        mapVals: Map<Int, String>
    ) {

        for (btn in btnList.withIndex()) {
            if (mapCols[2 + btn.index] != null) btn.value.setTextColor(mapCols[2 + btn.index]!!)
            if (mapVals[2 + btn.index] != null) btn.value.text = mapVals[2 + btn.index]
        }

        for (btn in btnBGList.withIndex()) {
            if (mapCols[2 + btn.index] != null) btn.value.setBackgroundColor(mapCols[2 + btn.index]!!)
        }

    }


    override fun onDestroy() {
        super.onDestroy()
        Timber.i("called onDestroy")
    }


    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.main_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Opens the settings or about screen. Because options are read only in onCreate, changed
     * settings take effect the next time this activity is created.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        var ret = true
        when (item.itemId) {

            R.id.menu_settings -> startActivity(Intent(this, SettingsActivity::class.java))

            R.id.menu_about -> startActivity(Intent(this, AboutActivity::class.java))

            else -> ret = super.onOptionsItemSelected(item)
        }
        return ret
    }


    /**
     * Handles taps on row cells: computes the code, stores it with the variant bits and applies it
     * right away, unless the game is finished.
     */
    fun onBtnClick(view: View) {
        Timber.i("called onBtnClick")

        val myBtn = view as Button
        var myBtnId = 0

        // Don't modify grid when game's finished
        if (!isGameFinished) {

            // Code is the row base plus the index. For example, yellow 5 is index 3, giving 11 + 3
            // = 14 (0x0E), stored as 0x010E in classic mode.
            when (view) {
                in myBtnRedList -> {
                    myBtnId = myBtnRedList.indexOf(view)
                }
                in myBtnYellowList -> {
                    myBtnId = 11 + myBtnYellowList.indexOf(view)
                }
                in myBtnGreenList -> {
                    myBtnId = 22 + myBtnGreenList.indexOf(view)
                }
                in myBtnBlueList -> {
                    myBtnId = 33 + myBtnBlueList.indexOf(view)
                }
                else -> return
            }

            // Then store this action on DB
            doAsync {
                // The insert runs on a background thread while the apply below runs on the UI
                // thread at once, so the two are not ordered against each other.
                myDataBase.qwixxDatabaseDao.insert(QwixxAction(
                            0,
                            (myBtnId or myVariant)
                        )
                )
            }

            Timber.i("Storing action 0x${(myBtnId or myVariant).toString(16)}, button ID $myBtnId")

            // Apply this action on App
            applybtnAction(myBtn)
        }
    }


    /**
     * A tap always crosses the next free box. Clearing one only happens when its code is applied
     * again by undo or replay, because applyMalusAction toggles.
     */
    fun onBtnMalusClick(view: View) {
        Timber.i("called onBtnMalusClick")

        var btnIndex = -1

        if (!isGameFinished) {

            // Find first button "clickable"
            for (btn in myBtnMalusList.withIndex()) {
                // Boxes fill left to right, so the first box without a cross is the next one to
                // cross.
                if (btn.value.text != cross) {
                    btnIndex = btn.index
                    break
                }
            }

            // For example, with two boxes already crossed the index is 2 and the code is 0x32.
            val myBtnId = 0x30 + btnIndex

            // Then store this action on DB
            doAsync {
                myDataBase.qwixxDatabaseDao.insert(QwixxAction(
                            0,
                            (myBtnId or myVariant)
                        )
                )
            }

            Timber.i("Storing action 0x${(myVariant or myBtnId).toString(16)}, button ID $myBtnId")

            // Apply this action
            applyMalusAction(myBtnMalusList[btnIndex])
        }
    }

    /**
     * Stores and applies a row lock. The red lock gives 0x2C and the blue lock 0x2F.
     */
    fun onBtnLockedClick(view: View) {
        Timber.i("called onBtnLockedClick")

        val myBtn = view as ImageButton

        if (!isGameFinished) {
            // The index in myBtnLockedList follows the order red, yellow, green, blue, so the
            // green lock gives 0x2E.
            val myBtnId = 0x2C + myBtnLockedList.indexOf(view)

            // Then store this action on DB
            doAsync {
                myDataBase.qwixxDatabaseDao.insert(QwixxAction(
                            0,
                            (myBtnId or myVariant)
                        )
                )
            }

            Timber.i("Storing action 0x${(myVariant or myBtnId).toString(16)}, button ID $myBtnId")

            // Apply this action on App
            applyLockedAction(myBtn)
        }


    }


    /**
     * Handles taps on the four 12 cells. Each code equals the row base plus 10, which
     * convertIdToAction routes to applybtn12Action.
     */
    fun onBtn12Click(view: View) {
        Timber.i("called onBtn12Click")

        val myBtn = view as Button
        var myBtnId = 0

        // Like the other cells, a 12 cell is not modified once the game is finished
        if (isGameFinished) return

        // Find which 12 button is clicked
        when (view) {
            // The view is matched by identity against the view returned for each 12 cell id.
            findViewById<Button>(R.id.btnRed12) -> {
                myBtnId = 0x0A
            }
            findViewById<Button>(R.id.btnYellow12) -> {
                myBtnId = 0x15
            }
            findViewById<Button>(R.id.btnGreen12) -> {
                myBtnId = 0x20
            }
            findViewById<Button>(R.id.btnBlue12) -> {
                myBtnId = 0x2B
            }
            else -> return
        }

        // Then store this action on DB
        doAsync {
            myDataBase.qwixxDatabaseDao.insert(QwixxAction(
                        0,
                        (myBtnId or myVariant)
                    )
            )
        }

        Timber.i("Storing action 0x${(myVariant or myBtnId).toString(16)}, button ID $myBtnId")

        // Apply this action
        applybtn12Action(myBtn)
    }


    // Apply button settings managed by Stroke
    private fun initBtn(myShape: GradientDrawable) {
        Timber.i("called initBtn")

        // Neutral 6 px stroke plus the free fill, used for the score, penalty, lock and cell
        // shapes.
        myShape.setStroke(6, getColor(R.color.myStroke))
        clear(myShape)
    }


    // Replace button settings managed by subStroke
    private fun initSubBtn(myShape: GradientDrawable) {
        Timber.i("called initSubBtn")

        // Width 0 hides the sub-stroke layer until a step or chain mark sets one.
        myShape.setStroke(0, getColor(R.color.myStroke))
    }


    // This function is called back at STORE time
    private fun applybtnAction(myBtn: Button) {
        // Toggles one of the first ten cells of a row. Unmarking reopens cells back to the
        // rightmost remaining mark; marking locks every cell up to the tapped one. It then updates
        // the 12 cell's availability, the counters, the scores and, in chain mode, the linked
        // cell.
        Timber.i("called applybtnAction")

        lateinit var btnList: List<Button>
        lateinit var mapVals: Map<Int, String>
        lateinit var mapCols: Map<Int, Int>
        var isLocked: Boolean = false

        // Find which button is clicked
        when (myBtn) {
            in myBtnRedList -> {
                btnList = myBtnRedList
                mapVals = mapRedVals
                mapCols = mapRedCols
                isLocked = isRedLocked
            }
            in myBtnYellowList -> {
                btnList = myBtnYellowList
                mapVals = mapYellowVals
                mapCols = mapYellowCols
                isLocked = isYellowLocked
            }
            in myBtnGreenList -> {
                btnList = myBtnGreenList
                mapVals = mapGreenVals
                mapCols = mapGreenCols
                isLocked = isGreenLocked
            }
            in myBtnBlueList -> {
                btnList = myBtnBlueList
                mapVals = mapBlueVals
                mapCols = mapBlueCols
                isLocked = isBlueLocked
            }
            else -> return
        }

        // Get ID in current color line
        val btnIndex = btnList.indexOf(myBtn)
        val decVal = 2 + btnIndex

        // Find value in current mapping
        val myColor = mapCols[decVal]

        val myShape = (myBtn.background as LayerDrawable).findDrawableByLayerId(R.id.mainShape) as GradientDrawable

        // Find action type : set/cancel check
        val addScore: Int
        // A cell whose text is not a plain number counts as marked, so this branch unmarks it.
        if (!listVals.contains(myBtn.text)) {

            // Substitute normal buttons values
            myBtn.text = mapVals[decVal]

            // Change alpha for this color
            myShape.alpha = 255

            // Revert Buttons up to last marked cell
            var lastMarkedIndex = -1
            // Only cells 0..9 are scanned; the 12 cell is handled by applybtn12Action.
            // lastMarkedIndex ends as the rightmost remaining marked cell, or 0 when none is marked.
            val leftBtnList = btnList.subList(0, 10)
            // Walks positions 0 to 9 from the right. After previous(), nextIndex() is the index of
            // the cell just read. With marks at 1 and 4, the walk stops at 4; the cell being
            // unmarked already shows its plain number, so it is never found.
            val iterator = leftBtnList.listIterator(leftBtnList.size)
            while (iterator.hasPrevious()) {
                val value = iterator.previous()
                if ((value.text in listCheckedVals)) {
                    lastMarkedIndex = iterator.nextIndex()
                    break
                }
            }
            // With no mark left, reopening starts from position 0.
            if (lastMarkedIndex == -1) lastMarkedIndex = 0
            Timber.i("applybtnAction lastMarkedIndex=$lastMarkedIndex, btnIndex=$btnIndex")

            // Last check if at least one cell is marked and updating cell is on the right
            if ( (btnIndex == 0) || (lastMarkedIndex < btnIndex) ) {

                // If yes, revert lower buttons
                for (btn in btnList.subList(lastMarkedIndex, btnIndex + 1).withIndex()) {
                    // Reached when the unmarked cell lies right of every remaining mark, or is
                    // position 0. For example, unmarking 6 while 4 stays marked reopens 4 to 6.
                    // Unmarking 2 while 4 is marked takes the else branch and only resets the text
                    // size, so the cells stay locked.
                    btn.value.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.btn_text_size))
                    // withIndex restarts at 0 on the sublist, so lastMarkedIndex is added back to
                    // find the position key.
                    if (mapCols[2 + btn.index + lastMarkedIndex] != null) btn.value.setTextColor(
                        mapCols[2 + btn.index + lastMarkedIndex]!!
                    )
                    val myDrawable = (btn.value.background as LayerDrawable).findDrawableByLayerId(R.id.mainShape) as GradientDrawable
                    clear(myDrawable)
                    btn.value.isEnabled = true
                }

                // For color line, if last cell to revert is also the last marked one, lock it
                if (btnList[lastMarkedIndex].text in listCheckedVals) {
                    // The rightmost remaining mark was reopened by the loop and is shown checked
                    // and disabled again here.
                    btnList[lastMarkedIndex].setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.btn_checked_size))
                    btnList[lastMarkedIndex].isEnabled = false
                    btnList[lastMarkedIndex].setTextColor(getColor(R.color.txt))
                }
                if (myColor != null) myBtn.setTextColor(myColor)

                // Modify counters to update automatically score calculation
                if (isSteps && (myBtn in myCurBtnStepList)) {
                    // isSteps is tested first, so myCurBtnStepList is never read outside steps
                    // mode.
                    nbSteps -= 1
                }
            } else {
                myBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.btn_text_size))
            }

            // Tells the scoring step below to remove one mark.
            addScore = -1
        } else {
            // Marking swaps the plain number for the circled text at the same list index and dims
            // the fill to half alpha.
            val valIndex = listVals.indexOf(myBtn.text)
            myBtn.text = listCheckedVals[valIndex]
            myBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.btn_checked_size))
            myShape.alpha = 128

            // Lock Buttons up to last marked cell
            for (btn in btnList.subList(0, btnIndex + 1)) {
                // Every cell up to and including the tapped one is disabled. Cells still showing a
                // plain number were skipped and get the locked grey look; for example, marking
                // position 5 in an empty row greys 0 to 4.
                val index = listVals.indexOf(btn.text)
                btn.setTextColor(getColor(R.color.txt))
                if (index != -1) lockButton(btn)
                btn.isEnabled = false
            }

            // Modify counters to update automatically score calculation
            if (isSteps && (myBtn in myCurBtnStepList)) {
                // Only cells on the current steps sheet move the step count.
                nbSteps += 1
            }

            // Tells the scoring step below to add one mark.
            addScore = 1
        }

        // Compute if 12 button can be set
        // 5 by default (6 if Setting active)
        val validCount = btnList.count { it.text in listCheckedVals }
        // validCount counts every marked cell in the row, the 12 cell included. For a row not
        // closed by its lock, the 12 cell is enabled once the count reaches minNbCellsToUnlock: 4
        // marks keep it grey, and a fifth opens it when the threshold is 5.
        if (isLocked == false) {
            btnList[10].isEnabled = (validCount >= minNbCellsToUnlock)
            if (btnList[10].isEnabled) {

                // An enabled 12 cell gets the free fill and its position color back.
                val myLastShape = (btnList[10].background as LayerDrawable).findDrawableByLayerId(R.id.mainShape) as GradientDrawable
                clear(myLastShape)
                if (mapCols[12] != null) btnList[10].setTextColor(mapCols[12]!!)
            } else {
                lockButton(btnList[10])
            }
        }

        // Update score
        if (myScoringColor == 1) {
            // Color scoring: the counter is chosen by the cell's color. In shuffled colors mode,
            // red position 5 is MY_BLUE, so the mark moves nbBlue. A color matching no branch
            // changes no counter.
            when (myColor) {
                MY_RED -> nbRed += addScore
                MY_YELLOW -> nbYellow += addScore
                MY_GREEN -> nbGreen += addScore
                MY_BLUE -> nbBlue += addScore
            }
        } else {
            // Row scoring: the counter is chosen by the row that holds the cell.
            when (myBtn) {
                in myBtnRedList -> nbRed += addScore
                in myBtnYellowList -> nbYellow += addScore
                in myBtnGreenList -> nbGreen += addScore
                in myBtnBlueList -> nbBlue += addScore
            }
        }

        // Set score steps
        scoreSteps = mapScoring[nbSteps]?.toInt() ?: 0

        // scoreSteps has just been refreshed, so the new total includes it.
        updateAllBtnScore()

        // Special process if Chain version
        if (isChain) {
            // An even index links to index + 1 and an odd index to index - 1. The flag makes the
            // nested call skip this step. The linked cell is not stored as an action of its own:
            // replaying the stored code re-links it through this same path.
            if ((myBtn in myCurBtnChainList) && isChainingOnGoing == false) {
                Timber.i("applybtnAction - detected chaining")
                val myIndex = myCurBtnChainList.indexOf(myBtn)
                isChainingOnGoing = true
                if (myIndex % 2 == 0) {
                    applybtnAction(myCurBtnChainList[myIndex + 1])
                } else {
                    applybtnAction(myCurBtnChainList[myIndex - 1])
                }
            }
        }
        // Cleared after both the nested call and the outer call so that the next tap can link
        // again.
        isChainingOnGoing = false

    }


    // This function is called back at STORE time
    private fun applybtn12Action(myBtn: Button) {
        // Toggles a 12 cell, which counts as two marks and also closes or reopens the row through
        // its lock button, then checks whether enough rows are closed to end the game.
        Timber.i("called applybtn12Action")

        lateinit var btnList: List<Button>
        lateinit var mapVals: Map<Int, String>
        lateinit var mapCols: Map<Int, Int>
        val myLock: ImageButton

        // Find color
        when (myBtn) {
            findViewById<Button>(R.id.btnRed12) -> {
                btnList = myBtnRedList
                mapVals = mapRedVals
                mapCols = mapRedCols
                myLock = findViewById<ImageButton>(R.id.btnRedLock)
            }
            findViewById<Button>(R.id.btnYellow12) -> {
                btnList = myBtnYellowList
                mapVals = mapYellowVals
                mapCols = mapYellowCols
                myLock = findViewById<ImageButton>(R.id.btnYellowLock)
            }
            findViewById<Button>(R.id.btnGreen12) -> {
                btnList = myBtnGreenList
                mapVals = mapGreenVals
                mapCols = mapGreenCols
                myLock = findViewById<ImageButton>(R.id.btnGreenLock)
            }
            findViewById<Button>(R.id.btnBlue12) -> {
                btnList = myBtnBlueList
                mapVals = mapBlueVals
                mapCols = mapBlueCols
                myLock = findViewById<ImageButton>(R.id.btnBlueLock)
            }
            else -> return
        }

        // Get ID in current color line
        val btnIndex = btnList.indexOf(myBtn)
        val decVal = 2 + btnIndex

        // Find value in current mapping
        val myColor = mapCols[decVal]

        val myShape = (myBtn.background as LayerDrawable).findDrawableByLayerId(R.id.mainShape) as GradientDrawable

        // Find action type : set or cancel check
        val addScore: Int
        if (myBtn.text !in listVals) {

            // Substitute normal buttons values
            myBtn.text = mapVals[decVal]

            // Change alpha for this color
            myShape.alpha = 255

            // Revert Buttons up to last marked cell
            var lastMarkedIndex = -1
            // btnIndex is 10 here, so only the ten cells to its left are searched for the
            // rightmost mark.
            val leftBtnList = btnList.subList(0, btnIndex)
            val iterator = leftBtnList.listIterator(leftBtnList.size)
            while (iterator.hasPrevious()) {
                val value = iterator.previous()
                if ((value.text in listCheckedVals)) {
                    lastMarkedIndex = iterator.nextIndex()
                    break
                }
            }
            if (lastMarkedIndex == -1) lastMarkedIndex = 0
            // Reopens from the rightmost remaining mark through the 12 cell itself, using the same
            // index offset as applybtnAction.
            for (btn in btnList.subList(lastMarkedIndex, btnIndex + 1).withIndex()) {
                btn.value.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.btn_text_size))
                if (mapCols[2 + btn.index + lastMarkedIndex] != null) btn.value.setTextColor(
                    mapCols[2 + btn.index + lastMarkedIndex]!!
                )
                val myDrawable =
                    (btn.value.background as LayerDrawable).findDrawableByLayerId(R.id.mainShape) as GradientDrawable
                clear(myDrawable)
                btn.value.isEnabled = true
            }

            // For color line, if last cell to revert is also the last marked one, lock it
            if (btnList[lastMarkedIndex].text in listCheckedVals) {
                btnList[lastMarkedIndex].setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.btn_checked_size))
                btnList[lastMarkedIndex].isEnabled = false
                btnList[lastMarkedIndex].setTextColor(getColor(R.color.txt))
            }
            if (myColor != null) myBtn.setTextColor(myColor)

            if (isSteps && (myBtn in myCurBtnStepList)) {
                nbSteps -= 1
            }
            if (isChain && (myBtn in myCurBtnChainList)) {
                // TODO chain
            }

            // Removing a 12 mark takes two from the counter; for example, 7 marks become 5, and
            // the row score drops from 28 to 15.
            addScore = -2
        } else {
            val valIndex = listVals.indexOf(myBtn.text)
            myBtn.text = listCheckedVals[valIndex]
            myShape.alpha = 128
            myBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.btn_checked_size))

            // Lock Buttons up to last marked cell
            for (btn in btnList.subList(0, btnIndex + 1)) {
                val index = listVals.indexOf(btn.text)
                btn.setTextColor(getColor(R.color.txt))
                if (index != -1) lockButton(btn)
                btn.isEnabled = false
            }

            if (isSteps && (myBtn in myCurBtnStepList)) {
                nbSteps += 1
            }

            // A marked 12 cell adds two; for example, 5 marks become 7, and the row score rises
            // from 15 to 28.
            addScore = 2
        }
        val validCount = btnList.count { it.text in listCheckedVals }
        val myLockShape: GradientDrawable = myLock.background as GradientDrawable
        // A marked 12 cell closes the row: the 12 cell and the lock button are disabled, the lock
        // shows the mood icon with a 12 px win-colored stroke, and nbLocked rises. Unmarking
        // reopens the lock button and lowers nbLocked.
        if (myBtn.text in listCheckedVals) {
            myBtn.isEnabled = false
            myLock.setImageResource(R.drawable.ic_mood_black_30dp)
            myLock.isEnabled = false
            myLockShape.setStroke(12, getColor(R.color.myWinLock))
            nbLocked += 1
        } else {
            myLock.setImageResource(R.drawable.ic_lock_open_black_30dp)
            myLock.isEnabled = true
            initBtn(myLockShape)
            nbLocked -= 1
        }

        // Update score
        when (myColor) {
            // Here the counter always follows the color of the 12 position, whatever
            // myScoringColor holds.
            MY_RED -> nbRed += addScore
            MY_YELLOW -> nbYellow += addScore
            MY_GREEN -> nbGreen += addScore
            MY_BLUE -> nbBlue += addScore
        }

        // Set score steps
        scoreSteps = mapScoring[nbSteps]?.toInt() ?: 0

        // Scores are refreshed before the end check, so the end dialog and its total see the
        // updated counters.
        updateAllBtnScore()

        // Check locked sufficiency
        if (nbLocked >= maxLockedLines) {
            // call locked message
            gameIsFinished()
        }

    }


    // This function is called back at STORE time
    // Update locked state for this color
    private fun applyLockedAction(myBtn: ImageButton) {
        // Toggles the row's lock flag. Locking disables the whole row and greys every unmarked
        // cell. Unlocking reopens the cells from the rightmost mark to the end and recomputes
        // whether the 12 cell may be set. Both change nbLocked, but neither changes the mark
        // counters.
        Timber.i("called applyLockedAction")

        lateinit var btnList: List<Button>
        lateinit var mapCols: Map<Int, Int>
        var myState = false

        when (myBtn) {
            findViewById<ImageButton>(R.id.btnRedLock) -> {
                btnList = myBtnRedList
                mapCols = mapRedCols
                // The new state is the inverse of the old one, so applying the same code twice
                // restores the row.
                myState = isRedLocked.not()
                isRedLocked = myState
            }
            findViewById<ImageButton>(R.id.btnYellowLock) -> {
                btnList = myBtnYellowList
                mapCols = mapYellowCols
                myState = isYellowLocked.not()
                isYellowLocked = myState
            }
            findViewById<ImageButton>(R.id.btnGreenLock) -> {
                btnList = myBtnGreenList
                mapCols = mapGreenCols
                myState = isGreenLocked.not()
                isGreenLocked = myState
            }
            findViewById<ImageButton>(R.id.btnBlueLock) -> {
                btnList = myBtnBlueList
                mapCols = mapBlueCols
                myState = isBlueLocked.not()
                isBlueLocked = myState
            }
            else -> return
        }

        // The lock button's own fill turns to the locked background color.
        if (myState) {
            myBtn.setImageResource(R.drawable.ic_lock_black_30dp)
            // Set line background to grey
            (myBtn.background as GradientDrawable).setColor(getColor(R.color.myBgLocked))

            // Unmarked cells get the grey locked look; marked cells keep their circled text.
            for (btn in btnList) {
                btn.isEnabled = false
                btn.setTextColor(getColor(R.color.txt))
                if (btn.text in listVals) {
                    lockButton(btn)
                }
            }
            // A locked row's button is disabled, so the unlock branch is only reached when the
            // code is applied again by undo or replay.
            myBtn.isEnabled = false
            nbLocked += 1
        } else if (!myState) {
            myBtn.setImageResource(R.drawable.ic_lock_open_black_30dp)
            initBtn(myBtn.background as GradientDrawable)

            // Revert Buttons up to last marked cell
            var lastMarkedIndex = -1
            // This walk covers all eleven cells, 12 included, to find the rightmost mark.
            val iterator = btnList.listIterator(btnList.size)
            while (iterator.hasPrevious()) {
                val value = iterator.previous()
                if ((value.text in listCheckedVals)) {
                    lastMarkedIndex = iterator.nextIndex()
                    break
                }
            }
            if (lastMarkedIndex == -1) lastMarkedIndex = 0

            // Positions from the rightmost mark to the end are re-enabled with their map color and
            // the free fill; the offset restores the position key.
            for (btn in btnList.subList(lastMarkedIndex, 11).withIndex()) {
                val decVal = 2 + btn.index + lastMarkedIndex
                val myColor = mapCols[decVal]
                if (myColor != null) btn.value.setTextColor(myColor)
                val myDrawable =
                    (btn.value.background as LayerDrawable).findDrawableByLayerId(R.id.mainShape) as GradientDrawable
                clear(myDrawable)

                btn.value.isEnabled = true
            }
            // Same threshold rule as applybtnAction: fewer marks than minNbCellsToUnlock keeps the
            // 12 cell disabled and grey.
            val validCount = btnList.count { it.text in listCheckedVals }
            btnList[10].isEnabled = (validCount >= minNbCellsToUnlock)

            // if 12 can't be set, "lock" it
            if (btnList[10].isEnabled == false) {
                lockButton(btnList[10])
            }

            // Enforce last line state
            if (btnList[lastMarkedIndex].text in listCheckedVals) {
                // The rightmost mark, reopened by the loop, goes back to disabled with the plain
                // text color.
                btnList[lastMarkedIndex].setTextColor(getColor(R.color.txt))
                btnList[lastMarkedIndex].isEnabled = false
            }
            myBtn.isEnabled = true
            // The row reopens, so nbLocked falls by one, and the scores are redrawn.
            nbLocked -= 1

            // Update score
            updateAllBtnScore()
        }

        // Check locked sufficiency
        if (nbLocked == maxLockedLines) {
            gameIsFinished()
        }

    }


    // This function is called back at STORE time
    // Update malus counter
    private fun applyMalusAction(myBtn: Button) {
        // Crosses the box when it is enabled and clears it when it is disabled, moving scoreMalus
        // by 5 each way. For example, the fourth cross brings it to 20 and ends the game.
        Timber.i("called applyMalusAction")

        if (myBtn.isEnabled) {
            myBtn.text = cross
            myBtn.isEnabled = false
            scoreMalus += 5
            // Four boxes at 5 points each reach 20 only when all of them are crossed.
            if (scoreMalus == 20 ) {
                // call gameIsFinished window
                gameIsFinished()
            }
        } else {
            // Clearing restores an empty box that can be tapped again, and removes its 5 points.
            myBtn.text = ""
            scoreMalus -= 5
            myBtn.isEnabled = true
        }

        updateAllBtnScore()
    }

    private fun gameIsFinished () {
        Timber.i("called gameIsFinished")

        // noAutoDismiss keeps the end dialog open until the listener attached to its OK button
        // acts.
        val dialog = MaterialDialog(this)
            .noAutoDismiss()
            .customView(R.layout.layout_end)

        // Set before updating scores so hidden mode shows the real values. From here on taps,
        // penalties and locks are ignored; undo reopens the game.
        isGameFinished = true

        updateAllBtnScore()

        // Set final score
        val textScore = dialog.findViewById<TextView>(R.id.textEndScore)
        // scoreTotal was just recomputed by updateAllBtnScore.
        textScore.setText("score : $scoreTotal")
        // Manage OK button
        val myButtonOK = dialog.findViewById<TextView>(R.id.btnEndOk)
        // The listener is given the dialog it belongs to.
        myButtonOK.setOnClickListener(GameIsFinishedDismissListener(dialog))

        // Display End Game Message
        dialog.show()

    }


    /**
     * Clears the whole history, then starts a new MainActivity in place of this one. The new
     * instance replays an empty history and starts from a blank sheet.
     */
    fun onBtnRestartClick(view: View) {
        Timber.i("called onBtnRestartClick")

        // The restart dialog also stays open until one of its two buttons' listeners acts. The yes
        // listener receives this activity as well as the dialog.
        val dialog = MaterialDialog(this)
            .noAutoDismiss()
            .customView(R.layout.layout_restart)

        // Manage restart button
        val myBtnYes = dialog.findViewById<TextView>(R.id.btnrestartYes)
        myBtnYes.setOnClickListener(RestartClickListener(this, dialog))

        // Manage cancel button
        val myBtnNo = dialog.findViewById<TextView>(R.id.btnrestartNo)
        myBtnNo.setOnClickListener(RestartDismissListener(dialog))

        // Display RESTART window
        dialog.show()

    }

    /**
     * Deletes the newest stored action and applies its code once more, which reverts it because
     * every apply function toggles. Does nothing when the history is empty; after the game's end it
     * reopens the game.
     */
    fun onBtnUndoClick(view: View) {
        Timber.i("called onBtnUndoClick")

        // call async task to parse actions DB
        doAsync(UndoDoAsync(this))

    }


    fun convertIdToAction(myID: Int) {
        // Only the low byte selects the action, so variant bits never change which view is
        // toggled. For example, 0x2010E gives 0x0E = 14, which is yellow index 3.
        val myBtnId = myID and 0x00FF
        Timber.i("called convertIdToAction 0x${myID.toString(16)}(ID $myBtnId)")

        // The cell ranges stop before 10, 21, 32 and 43, so the 12 cell codes 0x0A, 0x15, 0x20 and
        // 0x2B reach their own branches. Any code outside the listed values is ignored.
        when(myBtnId) {
            in 0..9 -> { applybtnAction(myBtnRedList[myBtnId]) }

            in 11..20 -> { applybtnAction(myBtnYellowList[myBtnId - 11]) }

            in 22..31 -> { applybtnAction(myBtnGreenList[myBtnId - 22]) }

            in 33..42 -> { applybtnAction(myBtnBlueList[myBtnId - 33]) }

            0x0A -> {
                applybtn12Action(findViewById(R.id.btnRed12))
            }
            0x15 -> {
                applybtn12Action(findViewById(R.id.btnYellow12))
            }
            0x20 -> {
                applybtn12Action(findViewById(R.id.btnGreen12))
            }
            0x2B -> {
                applybtn12Action(findViewById(R.id.btnBlue12))
            }

            in 0x2C..0x2F -> {
                // 0x2C to 0x2F map to the red, yellow, green and blue locks.
                applyLockedAction(myBtnLockedList[myBtnId - 0x2C])
            }

            in 0x30..0x33 -> {
                // 0x30 to 0x33 map to the four penalty boxes in order.
                applyMalusAction(myBtnMalusList[myBtnId - 0x30])
            }

            else -> { }
        }
    }


    private fun updateAllBtnScore()
    {
        Timber.i("called updateAllBtnScore")

        // A count with no mapScoring entry, below 0 or above 12, scores 0.
        val redScore = mapScoring[nbRed]?.toInt() ?: 0
        val yellowScore = mapScoring[nbYellow]?.toInt() ?: 0
        val greenScore = mapScoring[nbGreen]?.toInt() ?: 0
        val blueScore = mapScoring[nbBlue]?.toInt() ?: 0

        // For example, red 5 marks (15) + yellow 3 marks (6) + nothing else, minus one penalty
        // (5), plus no steps, gives 16.
        scoreTotal = redScore + yellowScore + greenScore + blueScore - scoreMalus + scoreSteps


        // Hidden mode masks the six score buttons, and in steps mode also the steps button, until
        // the game is finished.
        if( isHiddenMode && (!isGameFinished) ) {
            for( elt in myBtnScoreList ) {
                elt.text = "?"
            }
            if( isSteps ) {
                findViewById<Button>(R.id.btnBlackScore).text = "?"
            }

        }
        else {
            // Set total scores
            findViewById<Button>(R.id.btnRedScore).text = redScore.toString()
            // Every score button is written here, the steps button included, which shows 0 outside
            // steps mode.
            findViewById<Button>(R.id.btnYellowScore).text = yellowScore.toString()
            findViewById<Button>(R.id.btnGreenScore).text = greenScore.toString()
            findViewById<Button>(R.id.btnBlueScore).text = blueScore.toString()
            findViewById<Button>(R.id.btnMalusScore).text = scoreMalus.toString()
            findViewById<Button>(R.id.btnBlackScore).text = scoreSteps.toString()
            findViewById<Button>(R.id.btnTotalScore).text = scoreTotal.toString()
        }

    }

    // Reset the shape fill to the free background color
    private fun clear(myShape: GradientDrawable) {
        myShape.setColor(getColor(R.color.myBgFree))
    }

    private fun lockButton(myBtn: Button) {
        Timber.i("called lockButton")
        // The button stays disabled with a grey fill, but its text is untouched. A skipped cell
        // still shows its plain number, which is what lets applyLockedAction and the threshold
        // counts tell it apart from a mark.
        myBtn.isEnabled = false
        myBtn.setTextColor(getColor(R.color.txt_locked))
        val myShape = (myBtn.background as LayerDrawable).findDrawableByLayerId(R.id.mainShape) as GradientDrawable
        myShape.setColor(getColor(R.color.myBgLocked))
    }


}
