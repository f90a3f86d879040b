/*
 * Checks a BBG game's result screen and the leaderboard screen against a local server and the
 * Firebase database. It covers the totals written under scores/<period>/<game>/<uid> and
 * scores/<period>/Master/<uid>, podium order, the detail dialogs and sharing a screenshot. setUp
 * starts the server and clears the scores node before each test. Every activity opened through
 * open is kept so tearDown can close it. signIn stores a user in the session, and result hands a
 * finished game to a HomeActivity, so within a test, signIn comes before result.
 */
package com.dalvivik.gaanapehchana

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import com.dalvivik.gaanapehchana.api.ApiClient
import com.dalvivik.gaanapehchana.enums.GameType
import com.dalvivik.gaanapehchana.fragments.dialogs.AddToPlayListDialog
import com.dalvivik.gaanapehchana.fragments.dialogs.GLeaderboardDialog
import com.dalvivik.gaanapehchana.fragments.dialogs.MLeaderboardDialog
import com.dalvivik.gaanapehchana.fragments.dialogs.SongInfoDialog
import com.dalvivik.gaanapehchana.fragments.leaderboard.ScoreFragment
import com.dalvivik.gaanapehchana.models.RightOptionDetails
import com.dalvivik.gaanapehchana.models.User
import com.dalvivik.gaanapehchana.models.request.RegisterRequest
import com.dalvivik.gaanapehchana.models.response.PlayList
import com.dalvivik.gaanapehchana.utility.SessionManager
import com.dalvivik.gaanapehchana.view.HomeActivity
import com.dalvivik.gaanapehchana.view.LeaderboardActivity
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LeaderboardTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so the main looper's shadow is fetched on each use.
     */
    private val looper get() = shadowOf(Looper.getMainLooper())
    /**
     * Filled only by open. tearDown walks it, and runCatching keeps one failing teardown from
     * stopping the rest.
     */
    private val opened = ArrayList<ActivityController<out Activity>>()

    @Before
    fun setUp() {
        AppDriver.startServer()
        // Clears every stored score so totals from an earlier test do not add to this test's
        // totals.
        FirebaseDatabase.getInstance().reference.child("scores").setValue(null)
    }

    @After
    fun tearDown() {
        opened.forEach { runCatching { it.pause().stop().destroy() } }
        AppDriver.stopServer()
    }

    private fun signIn(name: String, email: String): User {
        // Registers through the API client against the local server and blocks for the reply. Each
        // call in this file passes a different email.
        val user = ApiClient.getClient().register(RegisterRequest(name, email, "secret1", "M", null, null)).blockingGet().data.user
        SessionManager.saveUser(app, user)
        return user
    }

    /**
     * setup runs the activity up to resumed. The controller is kept so tearDown can stop and
     * destroy it.
     */
    private fun <T : Activity> open(controller: ActivityController<T>): T = controller.setup().also { opened.add(it) }.get()

    /**
     * One answered question. For example, answer("105", …, 100, true) gives a song with the file
     * song_105.wav and a score of 100, and passes right to both flags.
     */
    private fun answer(id: String, song: String, score: Int, right: Boolean) =
            RightOptionDetails(PlayList().apply { this.id = id; this.song = song; mp3File = "song_$id.wav"; singer1 = "Riya Kapoor" }, score, "Pa", right, right)

    /** The result screen, as a BBG game's end hands it to the running HomeActivity. */
    private fun result(score: Int, answers: ArrayList<RightOptionDetails> = arrayListOf()): HomeActivity {
        val controller = Robolectric.buildActivity(HomeActivity::class.java)
        val home = open(controller)
        // newIntent reaches the already running HomeActivity, as a game's end would. GameType.BBG
        // puts the score on the BBG boards.
        controller.newIntent(Intent(app, HomeActivity::class.java).putExtra("game", GameType.BBG).putExtra("score", score)
                .putParcelableArrayListExtra("selected_option_list", answers))
        settle()
        return home
    }

    /**
     * Five rounds of 20 ms of main-looper time, 100 ms in all, so chained posts and short delays
     * get to run.
     */
    private fun settle() = repeat(5) { looper.idleFor(Duration.ofMillis(20)) }

    /**
     * Reads one database value once. The listener fires while the looper idles, so value is set
     * before the return. It stays null if nothing is stored or the read is cancelled.
     */
    private fun node(path: String): Any? {
        var value: Any? = null
        FirebaseDatabase.getInstance().reference.child(path).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot?) {
                value = snapshot?.value
            }

            override fun onCancelled(error: DatabaseError?) {}
        })
        looper.idle()
        return value
    }

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    @Test
    fun resultScreenSendsTheScoreFeedsEveryBoardAndPlaysAListedSong() {
        val user = signIn("Asha Rao", "result@example.com")
        val uid = user.user_id
        // earlier TMK games count in this month's and the all-time master boards only
        FirebaseDatabase.getInstance().reference.child("scores/monthly/TMK/$uid/totalScore").setValue(20L)
        FirebaseDatabase.getInstance().reference.child("scores/lifetime/TMK/$uid/totalScore").setValue(40L)
        val home = result(100, arrayListOf(answer("105", "Nacho Saari Raat", 100, true), answer("110", "Khwabon Ka Sheher", 50, false)))
        val screen = home.window.decorView
        // Two answers, one right and one wrong, give counts of 1 and 1 beside the score of 100.
        assertEquals(listOf("100", "1", "1"), listOf(R.id.totalScore, R.id.correctOption, R.id.incorrectOption).map { text(screen, it) })

        // the server's totals go to the game's boards of every period, then to the master boards
        assertTrue(AppDriver.waitUntil { node("scores/lifetime/Master/$uid/totalScore") == 140L })
        // Each period's BBG board holds this one game: a score of 100 and a game count of 1.
        for (period in listOf("weekly", "monthly", "lifetime")) {
            assertEquals(100L, node("scores/$period/BBG/$uid/totalScore"))
            assertEquals(1L, node("scores/$period/BBG/$uid/totalGame"))
        }
        // Monthly is 100 + 20 = 120. Weekly had no TMK score, so it stays at 100.
        assertTrue(AppDriver.waitUntil { node("scores/monthly/Master/$uid/totalScore") == 120L && node("scores/weekly/Master/$uid/totalScore") == 100L })
        assertEquals("Asha Rao", node("scores/weekly/Master/$uid/name"))

        // a listed song plays in full, and its info and the playlist dialog open from its row
        val row = screen.findViewById<RecyclerView>(R.id.selectedOptionList).getChildAt(0)
        assertEquals("Nacho Saari Raat", text(row, R.id.songName))
        row.findViewById<View>(R.id.playIcon).performClick()
        // settle inside the wait keeps the looper turning while the song loads. Playing shows the
        // progress view and hides the play icon.
        assertTrue(AppDriver.waitUntil { settle(); row.findViewById<View>(R.id.progressView).visibility == View.VISIBLE && row.findViewById<View>(R.id.playIcon).visibility == View.GONE })
        row.findViewById<View>(R.id.scoreInfo).performClick()
        settle()
        // Song info opens under the tag dialog, while the playlist dialog is found by its type.
        assertTrue(home.supportFragmentManager.findFragmentByTag("dialog") is SongInfoDialog)
        row.findViewById<View>(R.id.fabFavorite).performClick()
        settle()
        assertTrue(home.supportFragmentManager.fragments.any { it is AddToPlayListDialog })

        screen.findViewById<View>(R.id.leaderboardIcon).performClick()
        assertEquals(LeaderboardActivity::class.java.name, AppDriver.nextActivity()!!.component!!.className)
    }

    @Test
    fun leaderboardsShowBothPlayersInScoreOrder() {
        // the server adds up each player's games: 30 and 50
        val ravi = signIn("Ravi Menon", "ravi@example.com")
        // Each wait lets one total land before the next result, so Ravi's lifetime total goes 30,
        // then 80.
        result(30)
        assertTrue(AppDriver.waitUntil { node("scores/lifetime/Master/${ravi.user_id}/totalScore") == 30L })
        result(50)
        assertTrue(AppDriver.waitUntil { node("scores/lifetime/Master/${ravi.user_id}/totalScore") == 80L })
        // Signing in Asha replaces Ravi in the session, so the next result counts for her.
        val asha = signIn("Asha Rao", "asha@example.com")
        result(150)
        assertTrue(AppDriver.waitUntil { node("scores/lifetime/Master/${asha.user_id}/totalScore") == 150L })

        val board = open(Robolectric.buildActivity(LeaderboardActivity::class.java))
        // Collects the shown ScoreFragments nested one level down in the activity's fragments
        // whose title reads the given string. It settles first so the pages are built.
        fun boards(title: Int): List<View> {
            settle()
            return board.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }.filter { it is ScoreFragment && it.view != null }.map { it.view!! }
                    .filter { text(it, R.id.whichLeaderbord) == app.getString(title) }
        }
        // master first, in all three periods: the higher score on the left of the podium
        val master = boards(R.string.master)
        // At least three, one per period, though more pages may be attached.
        assertTrue(master.size >= 3)
        // Rank views 2 and 3 hold the two players: Asha with 150 ahead of Ravi with 80.
        master.forEach { assertEquals(listOf("Asha Rao", "150", "Ravi Menon", "80"), listOf(R.id.nameRank2, R.id.scoreRank2, R.id.nameRank3, R.id.scoreRank3).map { id -> text(it, id) }) }
        // Tapping Ravi's place on the first master board opens his details, where his BBG score is
        // 80.
        master[0].findViewById<View>(R.id.rankView3).performClick()
        settle()
        val detail = board.supportFragmentManager.findFragmentByTag("dialog") as MLeaderboardDialog
        assertEquals("80", text(detail.view!!, R.id.scoreOfBBG))

        // Spinner position 2 switches the boards to BBG.
        board.findViewById<Spinner>(R.id.spinner).setSelection(2)
        val bbg = boards(R.string.bbg_title)
        assertTrue(bbg.size >= 3)
        bbg.forEach { assertEquals(listOf("Asha Rao", "Ravi Menon"), listOf(text(it, R.id.nameRank2), text(it, R.id.nameRank3))) }
        bbg[0].findViewById<View>(R.id.rankView3).performClick()
        settle()
        val games = board.supportFragmentManager.fragments.filterIsInstance<GLeaderboardDialog>().single().view!!
        // Ravi's two games, 30 and 50, give 2 games and a score of 80.
        assertEquals(listOf("2", "80"), listOf(text(games, R.id.totalGames), text(games, R.id.score)))
    }

    @Test
    fun shareAsksForStorageADenialExplainsAndAGrantSendsTheScreenshot() {
        signIn("Asha Rao", "share@example.com")
        AppDriver.forgetFileProviderRoots()
        val board = open(Robolectric.buildActivity(LeaderboardActivity::class.java))
        settle()
        board.findViewById<View>(R.id.shareIcon).performClick()
        val request = shadowOf(board).lastRequestedPermission
        // 201 is the request code the leaderboard uses to ask for storage.
        assertEquals(201, request.requestCode)
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), request.requestedPermissions.toList())
        // The denial is handed back by calling the callback directly. The explaining dialog
        // appears once the looper idles.
        board.onRequestPermissionsResult(201, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        looper.idle()
        assertTrue(AppDriver.texts(AppDriver.latestDialog()!!.window!!.decorView).contains(app.getString(R.string.storage_permission_msg)))

        // from the result screen, the grant the system hands back shares at once
        val home = result(50)
        home.findViewById<View>(R.id.shareIcon).performClick()
        val asked = shadowOf(home).lastRequestedPermission
        // The grant is set on the app before the callback, so a permission check made while
        // sharing sees it.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // Share starts a chooser that wraps a SEND intent. That intent's stream is a content URI
        // from the app's provider.
        val chooser = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.dalvivik.gaanapehchana.provider", uri.authority)
        assertTrue(uri.path!!.endsWith("Screenshots/score.jpg"))
    }
}
