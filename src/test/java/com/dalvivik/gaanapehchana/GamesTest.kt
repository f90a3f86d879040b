/*
 * Plays the BBG and ASN games end to end under Robolectric, with the main looper's clock moved by
 * hand rather than by real time. Each test signs a new user up against the server AppDriver
 * starts, narrows the game's level sheet to one level, taps Let's play, and answers clips by
 * tapping option rows. play needs the started download service run before the game screen opens,
 * and answer needs the player at START, which awaitClip waits for. The outcome is read from the
 * intent the game starts for HomeActivity, and tearDown closes every screen a test opened and
 * stops the server.
 */
package com.dalvivik.gaanapehchana

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Looper
import android.support.v4.app.FragmentActivity
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextSwitcher
import android.widget.TextView
import com.dalvivik.gaanapehchana.api.ApiClient
import com.dalvivik.gaanapehchana.enums.GameType
import com.dalvivik.gaanapehchana.enums.PlayerState
import com.dalvivik.gaanapehchana.models.RightOptionDetails
import com.dalvivik.gaanapehchana.models.event.RxBBGEvent
import com.dalvivik.gaanapehchana.models.request.RegisterRequest
import com.dalvivik.gaanapehchana.rx.RxBus
import com.dalvivik.gaanapehchana.utility.SessionManager
import com.dalvivik.gaanapehchana.utility.levelColors
import com.dalvivik.gaanapehchana.view.BaseGameActivity
import com.dalvivik.gaanapehchana.view.DecadesActivity
import com.dalvivik.gaanapehchana.view.HomeActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class GamesTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use fetches the shadow of the main looper of the test now running.
     */
    private val looper get() = shadowOf(Looper.getMainLooper())
    /**
     * The five level toggles of the levels sheet; preferences taps all of them but one.
     */
    private val levels = listOf(R.id.saLevel, R.id.reLevel, R.id.gaLevel, R.id.maLevel, R.id.paLevel)

    /**
     * Filled by open in opening order, so the last entry is the most recent screen, as the pause
     * test relies on.
     */
    private val opened = ArrayList<ActivityController<out Activity>>()

    /** Closes the screens a test opened, as the system would, so none stays subscribed to the bus. */
    @After
    fun tearDown() {
        // runCatching lets every screen be closed and the server stopped even when one controller
        // cannot step through pause, stop and destroy.
        opened.forEach { runCatching { it.pause().stop().destroy() } }
        AppDriver.stopServer()
    }

    private fun open(intent: Intent): Activity {
        // The class comes from the intent's component by name, so intents the app itself started
        // can be opened; an intent with no explicit component fails here.
        val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        // setup takes the activity through create, start and resume before it is handed back.
        return Robolectric.buildActivity(cls, intent).setup().also { opened.add(it) }.get()
    }

    private fun signIn(email: String, data: File? = null) {
        // A null data file starts the server on its default data; a file from dataWith changes the
        // clips it serves.
        AppDriver.startServer(data)
        // Registration returns the user that becomes the session, so each screen opened afterwards
        // sees a signed-in user.
        val login = ApiClient.getClient().register(RegisterRequest("Asha Rao", email, "secret1", "M", null, null)).blockingGet()
        SessionManager.saveUser(app, login.data.user)
    }

    private fun tap(root: View, id: Int) {
        root.findViewById<View>(id).performClick()
        // Runs what the click posted, so the caller's next assertion sees its effects.
        looper.idle()
    }

    /**
     * Throws when no fragment tagged Bottom Sheet is shown or it has no view yet.
     */
    private fun sheet(activity: Activity) =
            (activity as FragmentActivity).supportFragmentManager.findFragmentByTag("Bottom Sheet")!!.view!!

    /** The game's preference screen, with only [level] left selected in the levels sheet. */
    private fun preferences(game: GameType, level: Int): Activity {
        val decades = open(Intent(app, DecadesActivity::class.java).putExtra("game", game))
        tap(decades.window.decorView, R.id.levels)
        val sheet = sheet(decades)
        // Each tap toggles one level; the sheet opens with all five on, as tapping all five in the
        // preference test leaves none, so tapping the other four leaves just level.
        levels.filter { it != level }.forEach { tap(sheet, it) }
        tap(sheet, R.id.done)
        return decades
    }

    /** Let's play: the download service runs and the game screen opens once the countdown is over. */
    private fun play(decades: Activity, beforeDownload: () -> Unit = {}): Activity {
        tap(decades.window.decorView, R.id.letsPlay)
        // Runs after the tap and before the service, so a test can publish events the game screen
        // must meet early.
        beforeDownload()
        AppDriver.runStartedServices()
        // The game screen is the activity started next, and the decades screen has to be finishing
        // by then.
        val game = open(AppDriver.nextActivity()!!)
        assertTrue(decades.isFinishing)
        // Three seconds pass the countdown; the clip itself then has to reach START.
        looper.idleFor(Duration.ofSeconds(3))
        awaitClip(game)
        return game
    }

    private fun awaitClip(game: Activity) = assertTrue(AppDriver.waitUntil {
        // playerState is private, so it is read by reflection on each poll until it equals START
        // or the wait times out.
        BaseGameActivity::class.java.getDeclaredField("playerState").apply { isAccessible = true }.get(game) == PlayerState.START
    })

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /** Taps the option row showing the clip's song [song] (or, when not [right], another row); the game takes it half a second later. */
    private fun answer(game: Activity, list: Int, song: String, right: Boolean = true) {
        val rows = game.findViewById<RecyclerView>(list)
        // Rows exist only after a layout pass: this measures the list 1080 wide and at most 1920
        // tall and lays it out, so childCount counts the attached rows.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST))
        rows.layout(0, 0, 1080, rows.measuredHeight)
        (0 until rows.childCount).map { rows.getChildAt(it) }.first { AppDriver.texts(it).contains(song) == right }.performClick()
        // The game takes the chosen row half a second after the tap.
        looper.idleFor(Duration.ofMillis(500))
    }

    private fun result(): Intent {
        // Fails unless the activity the game started next is HomeActivity.
        val home = AppDriver.nextActivity()!!
        assertEquals(HomeActivity::class.java.name, home.component!!.className)
        return home
    }

    @Test
    fun preferenceSheetsKeepOneChoiceSaveInRealmAndTheJobSendsThem() {
        signIn("prefs@example.com")
        val decades = open(Intent(app, DecadesActivity::class.java).putExtra("game", GameType.ASN))
        tap(decades.window.decorView, R.id.levels)
        var sheet = sheet(decades)
        // Tapping all five turns every level off, so done is refused with the toast and the sheet
        // stays open.
        levels.forEach { tap(sheet, it) }
        tap(sheet, R.id.done)
        assertEquals(app.getString(R.string.pls_select_one_difficulty), ShadowToast.getTextOfLatestToast())
        // Ma back on makes the sheet valid, and its label replaces the list of levels shown.
        tap(sheet, R.id.maLevel)
        tap(sheet, R.id.done)
        assertEquals("Ma", text(decades, R.id.selectedLabel))

        tap(decades.window.decorView, R.id.decades)
        sheet = sheet(decades)
        // Every decade tapped off gives the same refusal as the level sheet.
        listOf(R.id.decade2010, R.id.decade2000, R.id.decade90, R.id.decade80, R.id.decade70, R.id.decade60, R.id.decade50).forEach { tap(sheet, it) }
        tap(sheet, R.id.done)
        assertEquals(app.getString(R.string.pls_select_one_decade), ShadowToast.getTextOfLatestToast())
        tap(sheet, R.id.decade90)
        tap(sheet, R.id.done)
        assertEquals("90s", text(decades, R.id.selectedDecades))

        // the job runs at the start of its window and keeps the user the server returns
        looper.idleFor(Duration.ofSeconds(10))
        assertTrue(AppDriver.waitUntil { AppDriver.runStartedServices(); SessionManager.getUser(app).difficultyLevel == "Ma" })
        // The stored decade is the value the server sent back for the 90s choice, not the label
        // the screen shows.
        assertEquals("7", SessionManager.getUser(app).preferredDecade)
    }

    @Test
    fun bbgGameDoublesTheLevelScoreInTheFirstHalfOfAClipAndEndsOnTheResult() {
        signIn("bbg@example.com")
        // Pa clips only: songs 105 and 110, 50 points each
        // a download's progress that comes before the loading dialog shows is no error
        val game = play(preferences(GameType.BBG, R.id.paLevel)) { RxBus.publish(RxBBGEvent().setProgress(10)) }
        // Gives the level switcher time to show the clip's level before its text and colour are
        // read.
        looper.idleFor(Duration.ofMillis(200))
        val level = game.findViewById<TextSwitcher>(R.id.level).currentView as TextView
        assertEquals(listOf("Pa", Color.parseColor(levelColors["pa"])), listOf(level.text.toString(), level.currentTextColor))
        // A Pa clip is worth 50, and in the first half of the clip the board shows it doubled to
        // 100.
        assertEquals("100", text(game, R.id.clipScore))
        answer(game, R.id.bbgOptionList, "Nacho Saari Raat")
        assertEquals("100", text(game, R.id.gameScore))

        awaitClip(game)
        // The ring's max is taken as the clip's length in milliseconds: idling half of it plus 200
        // ms passes the midpoint, so the clip score falls from 100 to 50.
        val length = game.findViewById<com.dalvivik.gaanapehchana.widget.RingProgressBar>(R.id.progressbar).max
        looper.idleFor(Duration.ofMillis(length / 2L + 200))
        assertEquals("50", text(game, R.id.clipScore))
        answer(game, R.id.bbgOptionList, "Khwabon Ka Sheher")

        val home = result()
        assertEquals(GameType.BBG, home.getSerializableExtra("game"))
        // 100 from the first clip plus 50 from the second gives 150.
        assertEquals(150, home.getIntExtra("score", 0))
        val answers = home.getParcelableArrayListExtra<RightOptionDetails>("selected_option_list")!!
        assertEquals(listOf(100 to true, 50 to false), answers.map { it.score to it.isBonus })
    }

    @Test
    fun asnReplayPlaysOneMoreIntervalForAPointLessAndAWrongAnswerScoresNothing() {
        // dataWith rewrites the server's data, so the replay prompt comes after one second, not
        // five.
        signIn("asn@example.com", AppDriver.dataWith("\"interval\": 5" to "\"interval\": 1"))
        val game = play(preferences(GameType.ASN, R.id.paLevel))
        val replay = game.findViewById<View>(R.id.aurSunaoIcon)
        // 1100 ms passes that one-second interval.
        looper.idleFor(Duration.ofMillis(1100))
        assertEquals(View.VISIBLE, replay.visibility)
        tap(game.window.decorView, R.id.aurSunaoIcon)
        // Each replay costs a point, so the Pa clip's 50 drops to 49.
        assertEquals("49", text(game, R.id.clipScore))
        assertEquals(View.GONE, replay.visibility)
        // The prompt is hidden while the extra interval plays and shows again once it has passed.
        looper.idleFor(Duration.ofMillis(1000))
        assertEquals(View.VISIBLE, replay.visibility)
        answer(game, R.id.asnOptionList, "Nacho Saari Raat")
        assertEquals("49", text(game, R.id.gameScore))

        awaitClip(game)
        // A wrong row adds nothing, so the game ends on the 49 from the first clip.
        answer(game, R.id.asnOptionList, "Khwabon Ka Sheher", right = false)
        val home = result()
        assertEquals(49, home.getIntExtra("score", 0))
        val answers = home.getParcelableArrayListExtra<RightOptionDetails>("selected_option_list")!!
        assertEquals(listOf(true, false), answers.map { it.isRightOption })
    }

    @Test
    fun pauseStopsTheClockLeavingShowsThePausedDialogAndResetAndCloseAskFirst() {
        signIn("pause@example.com")
        val game = play(preferences(GameType.BBG, R.id.paLevel))
        answer(game, R.id.bbgOptionList, "Nacho Saari Raat")
        assertEquals("100", text(game, R.id.gameScore))
        awaitClip(game)
        // Pausing turns the button label to Play, and the timer must then hold still through ten
        // seconds.
        tap(game.window.decorView, R.id.pauseView)
        assertEquals("Play", text(game, R.id.pause))
        val left = text(game, R.id.timer)
        looper.idleFor(Duration.ofSeconds(10))
        assertEquals(left, text(game, R.id.timer))
        // No activity has been started, so time running while paused has not ended the game.
        assertEquals(null, shadowOf(app).nextStartedActivity)
        tap(game.window.decorView, R.id.pauseView)
        assertEquals("Pause", text(game, R.id.pause))

        // leaving pauses the game; back on it, the paused dialog offers a reset to the first clip
        opened.last().pause().resume()
        AppDriver.latestDialog()!!.findViewById<View>(R.id.resetGame).performClick()
        // The reset goes back to the first clip with the score at zero.
        assertEquals("0", text(game, R.id.gameScore))
        awaitClip(game)

        tap(game.window.decorView, R.id.resetView)
        (AppDriver.latestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // No clears the confirmation and leaves no dialog showing.
        looper.idle()
        assertEquals(null, AppDriver.latestDialog())
        tap(game.window.decorView, R.id.closeIcon)
        (AppDriver.latestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val decades = AppDriver.nextActivity()!!
        assertEquals(DecadesActivity::class.java.name, decades.component!!.className)
        assertEquals(GameType.BBG, decades.getSerializableExtra("game"))
        assertTrue(game.isFinishing)
    }

    @Test
    fun timeUpEndsTheGameWithTheScoreSoFar() {
        // the first clip waits at the replay prompt while the game's minute runs out
        signIn("timeup@example.com", AppDriver.dataWith("\"interval\": 5" to "\"interval\": 1", "\"asn\": {\"length\": 3" to "\"asn\": {\"length\": 1"))
        // With a one-second clip and a one-second interval, the first clip soon sits at the replay
        // prompt and nothing is answered.
        val game = play(preferences(GameType.ASN, R.id.paLevel))
        // After 59 seconds the game's minute is not yet out: the prompt shows and no result screen
        // has been started.
        looper.idleFor(Duration.ofSeconds(59))
        assertEquals(View.VISIBLE, game.findViewById<View>(R.id.aurSunaoIcon).visibility)
        assertEquals(null, shadowOf(app).nextStartedActivity)
        // Two more seconds run the minute out, and the result carries a score of 0 and no answers.
        looper.idleFor(Duration.ofSeconds(2))
        val home = result()
        assertEquals(0, home.getIntExtra("score", -1))
        assertEquals(0, home.getParcelableArrayListExtra<RightOptionDetails>("selected_option_list")!!.size)
    }
}
