/*
 * Tests home and the TMK game under Robolectric on a phone-sized screen. signedInHome registers a
 * user on the server AppDriver starts, lets a test write data that home should show, then launches
 * the app through its splash into HomeActivity; tearDown stops that server. The TMK list tests
 * page, filter and search the list and open a game's info screen. startGame goes from an info
 * screen to a running game: the clip service, Let's play, the loading dialog, then 3-2-1. It loads
 * the game's clips from the server once per test into clips, which answer uses to tell right
 * options from wrong ones for each level and chance.
 */
package com.dalvivik.gaanapehchana

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.support.design.widget.BottomNavigationView
import android.support.v4.view.ViewPager
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.TextSwitcher
import android.widget.TextView
import com.dalvivik.gaanapehchana.api.ApiClient
import com.dalvivik.gaanapehchana.enums.GameType
import com.dalvivik.gaanapehchana.firebasehelper.FirebaseNodeRef
import com.dalvivik.gaanapehchana.fragments.HomeFragment
import com.dalvivik.gaanapehchana.fragments.TMKListFragment
import com.dalvivik.gaanapehchana.models.RightOptionDetails
import com.dalvivik.gaanapehchana.models.User
import com.dalvivik.gaanapehchana.models.request.RegisterRequest
import com.dalvivik.gaanapehchana.models.response.TMKGameResponse
import com.dalvivik.gaanapehchana.utility.SessionManager
import com.dalvivik.gaanapehchana.view.DecadesActivity
import com.dalvivik.gaanapehchana.view.HomeActivity
import com.dalvivik.gaanapehchana.view.HowToPlayActivity
import com.dalvivik.gaanapehchana.view.TMKGameActivity
import com.dalvivik.gaanapehchana.view.TMKInfoActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** A phone's screen: the game's four options fit below its board. */
@Config(qualifiers = "w411dp-h891dp")
@RunWith(RobolectricTestRunner::class)
class HomeTmkTest {
    /**
     * The application for this test run, used for intents, resource strings and the session.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Loaded by startGame on first use only, so a second game in the same test reuses the clips of
     * the first game's id.
     */
    private lateinit var clips: List<TMKGameResponse.Clips>

    @After
    fun tearDown() = AppDriver.stopServer()

    /**
     * Moves the main looper's clock by ms, running every task due in that time.
     */
    private fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Signs up on the stand-in server, then launches: the splash stores the categories and opens home. */
    private fun signedInHome(before: (User) -> Unit = {}): HomeActivity {
        AppDriver.startServer()
        val user: User = ApiClient.getClient().register(RegisterRequest("Asha Rao", "asha@example.com", "secret1", "M", null, null)).blockingGet().data.user
        SessionManager.saveUser(app, user)
        // Runs after sign-up and before launch, so whatever it writes on the server is there when
        // home first loads.
        before(user)
        // Launch opens the splash, and home comes only as the activity it starts next.
        AppDriver.launch()
        val home = AppDriver.nextActivity()!!
        assertEquals(HomeActivity::class.java.name, home.component!!.className)
        return AppDriver.start(home) as HomeActivity
    }

    private fun page(home: HomeActivity, name: String): View {
        // Only the pages the pager has created as children can be found here; a name no created
        // page shows makes first throw.
        val pager = home.findViewById<ViewPager>(R.id.viewPager)
        return (0 until pager.childCount).map { pager.getChildAt(it) }
                .first { it.findViewById<TextView>(R.id.gameName).text == name }
    }

    private fun <T> visible(home: HomeActivity, cls: Class<T>) =
            home.supportFragmentManager.fragments.filter { it.isVisible }.map { it.javaClass } == listOf(cls)

    private fun checkedTab(home: HomeActivity): Int {
        val menu = home.findViewById<BottomNavigationView>(R.id.bottomNavView).menu
        // Throws when no item is checked.
        return (0 until menu.size()).map { menu.getItem(it) }.first { it.isChecked }.itemId
    }

    @Test
    fun homeShowsTabsCarouselUserAndLifetimeScoreAndOpensEachGame() {
        // The lifetime totals are written before launch, so the 345 total score must reach home.
        val home = signedInHome { FirebaseNodeRef.getLifetimeMasterRef(it.user_id).setValue(mapOf("totalScore" to 345L, "totalGame" to 4L)) }
        assertTrue(AppDriver.waitUntil { home.findViewById<TextView>(R.id.score).text == "345" })
        assertEquals("Asha Rao", home.findViewById<TextView>(R.id.userName).text.toString())

        val nav = home.findViewById<BottomNavigationView>(R.id.bottomNavView)
        assertEquals(listOf(R.id.actionGame, R.id.actionMyMusic, R.id.actionRadio, R.id.actionBlog, R.id.actionProfile),
                (0 until nav.menu.size()).map { nav.menu.getItem(it).itemId })
        val menuView = nav.getChildAt(0)
        // The bottom bar's menu view is read by reflection: it must not be in shifting mode.
        assertFalse(menuView.javaClass.getDeclaredField("mShiftingMode").apply { isAccessible = true }.getBoolean(menuView))

        // Each game page's thumbnail opens its own screen: BBG and Aur Sunao open the decades
        // screen with their game type.
        page(home, "BBG").findViewById<View>(R.id.thumbIcon).performClick()
        val bbg = AppDriver.nextActivity()!!
        assertEquals(DecadesActivity::class.java.name, bbg.component!!.className)
        assertEquals(GameType.BBG, bbg.getSerializableExtra("game"))
        page(home, "Aur Sunao").findViewById<View>(R.id.thumbIcon).performClick()
        assertEquals(GameType.ASN, AppDriver.nextActivity()!!.getSerializableExtra("game"))

        // TMK opens its list in the home container; a tab on top, then back restores the game tab
        page(home, "TMK").findViewById<View>(R.id.thumbIcon).performClick()
        assertTrue(AppDriver.waitUntil { visible(home, TMKListFragment::class.java) })
        nav.selectedItemId = R.id.actionBlog
        // Only waits for three entries on the back stack; the checked tab is asserted next.
        AppDriver.waitUntil { home.supportFragmentManager.backStackEntryCount == 3 }
        assertEquals(R.id.actionBlog, checkedTab(home))
        // Back pops the blog tab, shows the TMK list again and checks the game tab once more.
        home.onBackPressed()
        assertTrue(visible(home, TMKListFragment::class.java))
        assertEquals(R.id.actionGame, checkedTab(home))
        home.onBackPressed()
        assertTrue(visible(home, HomeFragment::class.java))
        // With only the home fragment left, back finishes the activity.
        home.onBackPressed()
        assertTrue(home.isFinishing)
    }

    @Test
    fun howToPlayShowsTheRulesOfThePageShown() {
        val home = signedInHome()
        val titles = mutableListOf<CharSequence>()
        val contents = mutableSetOf<List<String>>()
        // Page 0 to 2 each open How to play; the titles give the pager's order as TMK, BBG, ASN.
        for (position in 0..2) {
            home.findViewById<ViewPager>(R.id.viewPager).setCurrentItem(position, false)
            home.findViewById<View>(R.id.howToPlay).performClick()
            val how = AppDriver.start(AppDriver.nextActivity()!!) as HowToPlayActivity
            titles.add(how.supportActionBar!!.title!!)
            contents.add(AppDriver.texts(how.findViewById(R.id.container)))
            // The back icon has to finish the How to play screen before the next page is tried.
            how.findViewById<View>(R.id.backIcon).performClick()
            assertTrue(how.isFinishing)
        }
        assertEquals(listOf(R.string.how_to_play_tmk, R.string.how_to_play_bbg, R.string.how_to_play_asn).map { app.getString(it) }, titles)
        // The set holds only distinct lists, so three non-empty ones means each page shows rules
        // of its own.
        assertEquals(3, contents.filter { it.isNotEmpty() }.size)
    }

    @Test
    fun tmkListPagesFiltersByCategoryAndThemeAndOpensTheGameInfo() {
        // Scoring 40 in game 11 before launch makes that row show My Score: 40 in the list.
        val home = signedInHome { ApiClient.getClient().updateTMKScore(it.user_id, 40, "11").blockingGet() }
        page(home, "TMK").findViewById<View>(R.id.thumbIcon).performClick()
        assertTrue(AppDriver.waitUntil { visible(home, TMKListFragment::class.java) })
        val view = home.supportFragmentManager.findFragmentByTag("TMKListFragment")!!.view!!
        assertEquals(listOf("Romance", "Dance", "Classics"), AppDriver.texts(view.findViewById(R.id.categoryRecyclerView)))
        val list = view.findViewById<RecyclerView>(R.id.recyclerView)
        // The first page holds ten games.
        assertTrue(AppDriver.waitUntil { list.adapter.itemCount == 10 })

        // scrolling to the end shows the loading row, then the second page
        list.scrollToPosition(9)
        // Reaching the last row adds a loading row, giving 11; the wait also takes 12 because the
        // second page may already have replaced it.
        assertTrue(AppDriver.waitUntil { list.adapter.itemCount == 11 || list.adapter.itemCount == 12 })
        // 12 is ten first-page games plus two from the second page, with the loading row gone.
        assertTrue(AppDriver.waitUntil { list.adapter.itemCount == 12 })

        val chips = view.findViewById<RecyclerView>(R.id.categoryRecyclerView)
        // The first chip is Romance, which leaves four games; the texts read include themes and
        // scores.
        chips.getChildAt(0).performClick()
        assertTrue(AppDriver.waitUntil { list.adapter.itemCount == 4 })
        assertEquals(setOf("Rain", "Romance", "Heartbreak", "Moonlight", "My Score: 40"), AppDriver.texts(list).toSet())

        view.findViewById<View>(R.id.searchView).performClick()
        val search = view.findViewById<Toolbar>(R.id.searchToolbar).menu.findItem(R.id.action_filter_search).actionView as SearchView
        // The search matches Moonlight with the query in upper case, leaving a single row.
        search.setQuery("MOON", false)
        assertTrue(AppDriver.waitUntil { list.adapter.itemCount == 1 })
        list.findViewHolderForAdapterPosition(0).itemView.performClick()
        val info = AppDriver.nextActivity()!!
        assertEquals(TMKInfoActivity::class.java.name, info.component!!.className)
        // The info screen gets the game's id, theme and previous score as strings.
        assertEquals(listOf("11", "Moonlight", "40"), listOf("gameId", "theme", "previousScore").map { info.getStringExtra(it) })
    }

    @Test
    fun aTmkPageThatFailsIsAskedForAgainOnTheNextScroll() {
        val home = signedInHome()
        page(home, "TMK").findViewById<View>(R.id.thumbIcon).performClick()
        assertTrue(AppDriver.waitUntil { visible(home, TMKListFragment::class.java) })
        val list = home.supportFragmentManager.findFragmentByTag("TMKListFragment")!!.view!!.findViewById<RecyclerView>(R.id.recyclerView)
        assertTrue(AppDriver.waitUntil { list.adapter.itemCount == 10 })
        // With the server down, the scroll to the end asks for the next page and that request
        // fails.
        AppDriver.stopServer()
        list.scrollToPosition(9)
        // A condition that is never true just lets the looper run for one second.
        AppDriver.waitUntil(1000) { false } // the next page is asked for and fails
        // A failed page adds no games, and the row count stays at ten.
        assertEquals(10, list.adapter.itemCount)
        AppDriver.startServer()
        // Scrolling back to the top and to the end again makes the list ask for the same page
        // again, which now loads.
        list.scrollToPosition(0)
        AppDriver.waitUntil { true }
        list.scrollToPosition(9)
        assertTrue(AppDriver.waitUntil { list.adapter.itemCount == 12 })
    }

    /** From the info screen: the clip service runs, letsPlay opens the game, the loading dialog and 3-2-1 pass. */
    private fun startGame(gameId: String, previousScore: String) = startGame(Intent(app, TMKInfoActivity::class.java)
            .putExtra("gameId", gameId).putExtra("theme", "Rain").putExtra("previousScore", previousScore))

    private fun startGame(intent: Intent): TMKGameActivity {
        // Clips are fetched only on the first call in a test, which is also when the server is
        // started; a later call relies on the server already running.
        if (!::clips.isInitialized) {
            AppDriver.startServer()
            // execute is synchronous, so the clips are known before the game screen opens.
            clips = ApiClient.getClient().getTMKGameData(intent.getStringExtra("gameId")).execute().body()!!.lists.clips
        }
        val info = AppDriver.start(intent)
        // The clip service started by the info screen has to run before Let's play.
        AppDriver.runStartedServices()
        info.findViewById<View>(R.id.letsPlay).performClick()
        val game = AppDriver.start(AppDriver.nextActivity()!!) as TMKGameActivity
        // The loading dialog fragment tagged dialog must show before the countdown is skipped.
        assertTrue(AppDriver.waitUntil { game.fragmentManager.findFragmentByTag("dialog") != null })
        // 3100 ms runs the 3-2-1 through.
        advance(3100)
        return game
    }

    /** Taps the option of the shown clip (level, chance) that is right or not, as the server has them. */
    private fun answer(game: TMKGameActivity, level: String, chance: Int, right: Boolean) {
        // One clip per level and chance; a pair the server lacks makes first throw.
        val clip = clips.first { it.clipLevel == level && it.chance == chance }
        // The server marks the right option with c.
        val correct = clip.options.first { it.clipCorrectOption == "c" }.clipOptionDesc
        val options = game.findViewById<RecyclerView>(R.id.tmkOptionList)
        // Polls in 20 ms steps until the list shows exactly this clip's options, in the server's
        // order, so a tap cannot land on the previous clip's rows.
        assertTrue("options of $level $chance: " + AppDriver.texts(options), AppDriver.waitUntil { advance(20); AppDriver.texts(options) == clip.options.map { it.clipOptionDesc } })
        (0 until 4).map { options.getChildAt(it) }
                .first { (it.findViewById<TextView>(R.id.answer).text == correct) == right }.performClick()
        // 600 ms lets the game take the tap and move on.
        advance(600)
    }

    /** The texts a switcher holds (which child it shows is the platform's affair). */
    private fun shown(game: TMKGameActivity, id: Int) = game.findViewById<TextSwitcher>(id).let { switcher ->
        (0 until switcher.childCount).map { (switcher.getChildAt(it) as TextView).text.toString() }.toSet()
    }

    private fun result(): Intent {
        // The game reports its result by starting HomeActivity carrying the TMK game type.
        val result = AppDriver.nextActivity()!!
        assertEquals(HomeActivity::class.java.name, result.component!!.className)
        assertEquals(GameType.TMK, result.getSerializableExtra("game"))
        return result
    }

    @Test
    fun tmkGameWonInBonusTimeDoublesEachLevelsScore() {
        // The double dash is the previous score of a game never played.
        val game = startGame("1", "--")
        // The first chance of each level answered right, each within its first half.
        for (level in listOf("Sa", "Re", "Ga", "Ma", "Pa")) answer(game, level, 1, true)
        val result = result()
        assertTrue(result.getBooleanExtra("is_win", false))
        // In bonus time each level's score is doubled: 2 × (10 + 20 + 30 + 40 + 50) = 300.
        assertEquals(2 * (10 + 20 + 30 + 40 + 50), result.getIntExtra("score", 0))
        assertEquals("1", result.getStringExtra("gameId"))
        val answers = result.getParcelableArrayListExtra<RightOptionDetails>("selected_option_list")
        assertEquals(listOf("Sa", "Re", "Ga", "Ma", "Pa"), answers.map { it.level })
        assertTrue(game.isFinishing)
    }

    @Test
    fun tmkGameLostAfterThreeMissesKeepsThePreviousScoreAcrossAClose() {
        var game = startGame("4", "40")
        // closing asks first: "no" stays in the game, "yes" goes back to the info screen with the game's extras
        game.findViewById<View>(R.id.closeIcon).performClick()
        (AppDriver.latestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // Gives the No click time to settle before checking the game is still running.
        advance(10)
        assertFalse(game.isFinishing)
        // Back asks the same confirmation as the close icon; Yes finishes the game and starts the
        // info screen.
        game.onBackPressed()
        (AppDriver.latestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val info = AppDriver.nextActivity()!!
        assertTrue(game.isFinishing)
        assertEquals(TMKInfoActivity::class.java.name, info.component!!.className)
        // The info intent is started again as it came, so the game id and previous score go with
        // it.
        game = startGame(info)

        for (chance in 1..3) {
            answer(game, "Sa", chance, false)
            // Each miss takes one chance: after chance 1 two are shown, then one, then none.
            assertTrue(shown(game, R.id.favoriteValue).contains("${3 - chance}"))
        }
        val result = result()
        assertFalse(result.getBooleanExtra("is_win", true))
        assertEquals(0, result.getIntExtra("score", -5))
        // Losing keeps the previous score of 40, carried through the close and the new start.
        assertEquals(40, result.getIntExtra("previousScore", -5))
        // The answers list records the three clips played, by playlist id.
        assertEquals(listOf("104", "106", "108"), result.getParcelableArrayListExtra<RightOptionDetails>("selected_option_list").map { it.playList.id })
    }

    @Test
    fun tmkBonusOnlyInTheFirstHalfOfABonusColumnAndResetStartsOver() {
        val game = startGame("1", "--")
        val board = { id: Int -> game.findViewById<View>(id).findViewById<TextView>(R.id.clipScore).text.toString() }
        // Board cells: Sa's three chance columns show 20, 5 and 2, and Pa's first shows 100.
        assertEquals(listOf("20", "5", "2", "100"), listOf(R.id.sa1, R.id.sa2, R.id.sa3, R.id.pa1).map(board))
        // past half of the clip the bonus column falls back to its base score
        val sa = game.findViewById<TextView>(R.id.clipscore1)
        assertEquals("20", sa.text.toString())
        // Polls in 250 ms steps until the first column's score drops from 20 to its base of 10,
        // past half the clip.
        assertTrue(AppDriver.waitUntil { advance(250); sa.text == "10" })
        // the board sheet pauses the clip while open; the pause button toggles it too
        val pause = game.findViewById<TextView>(R.id.pause)
        // Opening the board sheet pauses the clip and the pause label reads Play; closing it
        // resumes.
        game.findViewById<View>(R.id.gameBoard).performClick()
        assertTrue(AppDriver.waitUntil { advance(20); pause.text == app.getString(R.string.play) })
        game.findViewById<View>(R.id.gameBoard).performClick()
        assertTrue(AppDriver.waitUntil { advance(20); pause.text == app.getString(R.string.pause) })
        game.findViewById<View>(R.id.pauseView).performClick()
        assertEquals(app.getString(R.string.play), pause.text)
        answer(game, "Sa", 1, true)
        // a miss moves to the next chance column, which has no bonus in this game
        answer(game, "Re", 1, false)
        assertEquals("X", game.findViewById<TextView>(R.id.clipscore1).text.toString())
        answer(game, "Re", 2, true)
        assertEquals("20", game.findViewById<TextView>(R.id.gameScore).text.toString())
        // After Sa and then Re on its second chance, the level shown moves to Ga.
        assertTrue(shown(game, R.id.levelValue).contains("Ga"))

        // reset starts over from the first clip with three chances
        game.findViewById<View>(R.id.resetView).performClick()
        assertEquals("0", game.findViewById<TextView>(R.id.gameScore).text.toString())
        assertTrue(shown(game, R.id.favoriteValue).contains("3"))
        answer(game, "Sa", 1, true)
        // A right answer at the start of Sa's first clip again scores that column's 20.
        assertEquals("20", game.findViewById<TextView>(R.id.gameScore).text.toString())
    }

    @Test
    fun gameTheServerCannotGiveShowsTheConnectionErrorAndCloses() {
        AppDriver.startServer()
        // The server has no game 99 to give.
        val info = AppDriver.start(Intent(app, TMKInfoActivity::class.java).putExtra("gameId", "99").putExtra("theme", "None"))
        AppDriver.runStartedServices()
        info.findViewById<View>(R.id.letsPlay).performClick()
        val game = AppDriver.start(AppDriver.nextActivity()!!)
        // The newest AlertDialog still showing, or null while none is.
        val error = { ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it is AlertDialog } as AlertDialog? }
        // Polls in 20 ms steps until the dialog shows the connection error text; the game stays
        // open until the dialog is answered.
        assertTrue(AppDriver.waitUntil { advance(20); AppDriver.texts(error()?.window?.decorView).contains(app.getString(R.string.connection_error)) })
        assertFalse(game.isFinishing)
        // OK on the error dialog closes the game.
        error()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(AppDriver.waitUntil { game.isFinishing })
    }
}
