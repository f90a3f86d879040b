/*
 * Drives the music parts of HomeActivity against a local server. It covers the radio pager and its
 * fetching of more songs, the paged All Songs channels, own and public playlists, the heart that
 * adds a song to a playlist, search, song info, the full player with shuffle and repeat, and the
 * mini player. It also starts PlayerActivity and RadioSearchActivity on their own. Every test
 * calls signIn first, which starts the server, stores a user, wires MusicService binding and opens
 * home. Screens are found as visible fragments by tag, and AppDriver.waitUntil polls until
 * asynchronous loads land. MusicPlayer outlives each test, so tearDown stops it and drops its
 * service.
 */
package com.dalvivik.gaanapehchana

import android.animation.ValueAnimator
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.support.design.widget.BottomNavigationView
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RatingBar
import android.widget.SeekBar
import android.widget.TextView
import com.dalvivik.gaanapehchana.adapter.PlayerPagerAdapter
import com.dalvivik.gaanapehchana.api.ApiClient
import com.dalvivik.gaanapehchana.fragments.dialogs.AddToPlayListDialog
import com.dalvivik.gaanapehchana.models.request.RegisterRequest
import com.dalvivik.gaanapehchana.models.response.PlayList
import com.dalvivik.gaanapehchana.services.MusicService
import com.dalvivik.gaanapehchana.utility.MusicPlayer
import com.dalvivik.gaanapehchana.utility.SessionManager
import com.dalvivik.gaanapehchana.view.HomeActivity
import com.dalvivik.gaanapehchana.view.PlayerActivity
import com.dalvivik.gaanapehchana.view.RadioSearchActivity
import io.realm.Realm
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MusicTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Set by signIn, which every test calls before touching it.
     */
    private lateinit var home: HomeActivity
    /**
     * The registered user's id, used for playlist calls made straight to the API.
     */
    private lateinit var userId: String

    @After
    fun tearDown() {
        MusicPlayer.stop()
        // MusicPlayer holds the service in a field that outlives the test, so it is cleared for
        // the next one.
        MusicPlayer.mService = null
        AppDriver.stopServer()
    }

    /** A signed-in user at home. Binding MusicService hands the app the service's own binder, as the system does. */
    private fun signIn(vararg data: Pair<String, String>) {
        // With no pairs, null is passed instead of dataWith's result.
        AppDriver.startServer(if (data.isEmpty()) null else AppDriver.dataWith(*data))
        val login = ApiClient.getClient().register(RegisterRequest("Asha Rao", "asha@example.com", "secret1", "M", null, null)).blockingGet()
        SessionManager.saveUser(app, login.data.user)
        userId = login.data.user.user_id
        // The service is created directly, and its own onBind binder is what a later bindService
        // hands back.
        val service = Robolectric.buildService(MusicService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, MusicService::class.java), service.onBind(null))
        // unbinding a started service leaves it connected
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false)
        // animations off, as on a test device: the player's endless disc spin would otherwise run the clock on
        ValueAnimator.setDurationScale(0f)
        home = AppDriver.start(Intent(app, HomeActivity::class.java)) as HomeActivity
    }

    private fun tab(id: Int) {
        home.findViewById<BottomNavigationView>(R.id.bottomNavView).selectedItemId = id
    }

    /**
     * Searches the activity's fragments and one level of their children. The last visible fragment
     * with the tag wins, so a dialog shown over another dialog with the same tag is the one found.
     */
    private fun shown(tag: String, activity: FragmentActivity = home): Fragment? = activity.supportFragmentManager.fragments
            .flatMap { listOf(it) + it.childFragmentManager.fragments }.lastOrNull { it.tag == tag && it.isVisible }

    private fun screen(tag: String, activity: FragmentActivity = home): View {
        // Fails with the tag as its message if no visible fragment with a view shows up.
        assertTrue(tag, AppDriver.waitUntil { shown(tag, activity)?.view != null })
        return shown(tag, activity)!!.view!!
    }

    /**
     * Passes once the adapter reports exactly count items, and fails with the count as its message
     * otherwise.
     */
    private fun rows(list: RecyclerView, count: Int) = assertTrue("$count rows", AppDriver.waitUntil { list.adapter?.itemCount == count })

    private fun row(list: RecyclerView, i: Int): View {
        // A RecyclerView binds holders only near what is laid out, so the list scrolls first. The
        // holder lookup returns null until the row exists.
        list.scrollToPosition(i)
        assertTrue(AppDriver.waitUntil { list.findViewHolderForAdapterPosition(i) != null })
        return list.findViewHolderForAdapterPosition(i)!!.itemView
    }

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    /**
     * Counts as playing only when the player runs, the duration is known and the current audio has
     * the given id, so a song still loading does not pass.
     */
    private fun playing(id: String) = assertTrue("plays $id", AppDriver.waitUntil { MusicPlayer.isPlaying && MusicPlayer.duration > 0 && MusicPlayer.currentAudio?.id == id })

    /**
     * The resource the favourite icon's drawable was made from, which tells the filled heart from
     * the border heart.
     */
    private fun heart(row: View) = shadowOf(row.findViewById<ImageView>(R.id.favouriteIcon).drawable).createdFromResId

    /** Plays a channel's song from its row in All Songs, in the player. */
    private fun playerOn(channel: Int, song: Int): View {
        tab(R.id.actionMyMusic)
        val channels = screen("All Songs").findViewById<RecyclerView>(R.id.categoryList)
        // The channel row holds its own song list, and the chosen song's thumb icon starts the
        // player.
        row(row(channels, channel).findViewById(R.id.songsList), song).findViewById<View>(R.id.thumbIcon).performClick()
        return screen("PlayerFragment")
    }

    /** Lets the playing song run to its end. */
    private fun finish() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MusicPlayer.duration - MusicPlayer.currentPosition))

    /**
     * Calls the bar's listener as if the user had dragged it to percent.
     */
    private fun seek(bar: SeekBar, percent: Int) = shadowOf(bar).onSeekBarChangeListener.onProgressChanged(bar, percent, true)

    /** Opens a channel's songs from All Songs through its "more". */
    private fun channelSongs(row: Int): RecyclerView {
        tab(R.id.actionMyMusic)
        val channels = screen("All Songs").findViewById<RecyclerView>(R.id.categoryList)
        row(channels, row).findViewById<View>(R.id.more).performClick()
        return screen("PlayListSongs").findViewById(R.id.songsList)
    }

    @Test
    fun radioPlaysASongSkipsRightAndItsTimesFollow() {
        signIn()
        tab(R.id.actionRadio)
        val radio = screen("GPRadioFragment")
        val pager = radio.findViewById<ViewPager>(R.id.viewPager)
        // The pager shows 10 songs, and the same 10 are stored as PlayList rows in Realm.
        assertTrue(AppDriver.waitUntil { pager.adapter?.count == 10 })
        assertEquals(10, Realm.getDefaultInstance().where(PlayList::class.java).findAll().size)
        val songs = pager.adapter as PlayerPagerAdapter
        radio.findViewById<View>(R.id.playPauseIcon).performClick()
        playing(songs.getSong(0)!!.id)
        // Two seconds of looper time should make the timer read 00:02.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(AppDriver.waitUntil { text(radio, R.id.timer) == "00:02" })
        // Progress is a percentage. For example, 2 000 ms of a 100 000 ms song gives 200000 /
        // 100000 = 2. The bar may be up to two ahead.
        val percent = (200000 / MusicPlayer.duration).toInt()
        assertTrue(radio.findViewById<SeekBar>(R.id.seekBar).progress in percent..percent + 2)
        pager.currentItem = 1
        playing(songs.getSong(1)!!.id)
    }

    @Test
    fun radioFetchesMoreSongsOnlyWithinTheLastFive() {
        // Fourteen extra songs go in before song 101, each with a trailing comma so the JSON stays
        // valid. The radio then holds 24 songs: its own 10 plus the 14.
        val extra = (1..14).joinToString("") { "{\"id\": \"9$it\", \"song\": \"Extra $it\", \"mp3_file\": \"x$it.wav\"}, " }
        signIn("{\"id\": \"101\"," to extra + "{\"id\": \"101\",")
        tab(R.id.actionRadio)
        val pager = screen("GPRadioFragment").findViewById<ViewPager>(R.id.viewPager)
        assertTrue(AppDriver.waitUntil { pager.adapter?.count == 24 })
        // Page 18 of 0–23 is the sixth from the end. After a wait whose condition never holds, the
        // count is still 24.
        pager.currentItem = 18
        AppDriver.waitUntil(1000) { false }
        assertEquals(24, pager.adapter!!.count)
        // Page 19 is within the last five, 19–23, so more songs are fetched and the count reaches
        // 48.
        pager.currentItem = 19
        assertTrue(AppDriver.waitUntil { pager.adapter!!.count == 48 })
    }

    @Test
    fun allSongsShowsChannelsPlaysASongAndOpensAChannel() {
        signIn()
        tab(R.id.actionMyMusic)
        val channels = screen("All Songs").findViewById<RecyclerView>(R.id.categoryList)
        rows(channels, 3)
        assertEquals("Evergreen", text(row(channels, 0), R.id.title))
        val songs = row(channels, 0).findViewById<RecyclerView>(R.id.songsList)
        assertEquals("Baadal Ki Baat", text(row(songs, 1), R.id.songName))
        row(songs, 1).findViewById<View>(R.id.thumbIcon).performClick()
        assertEquals("Evergreen", text(screen("PlayerFragment"), R.id.radioTitle))
        playing("102")
        home.onBackPressed()
        row(screen("All Songs").findViewById(R.id.categoryList), 1).findViewById<View>(R.id.more).performClick()
        val list = screen("PlayListSongs").findViewById<RecyclerView>(R.id.songsList)
        rows(list, 3)
        assertEquals(listOf("Nacho Saari Raat", "Gali Gali Mein", "Chalo Naache"), (0..2).map { text(row(list, it), R.id.name) })
    }

    @Test
    fun allSongsPagesChannelsAndLeavesOutEmptyOnes() {
        // Ten channels go first: one with no songs and nine with song 101.
        val extra = "{\"id\": \"cx0\", \"radio_name\": \"Empty\", \"songs\": []}, " +
                (1..9).joinToString("") { "{\"id\": \"cx$it\", \"radio_name\": \"Extra $it\", \"songs\": [\"101\"]}, " }
        signIn("\"channels\": [" to "\"channels\": [$extra")
        tab(R.id.actionMyMusic)
        val channels = screen("All Songs").findViewById<RecyclerView>(R.id.categoryList)
        rows(channels, 10) // nine channels and the loading row
        channels.scrollToPosition(9)
        // The second page adds the three served channels. Nine plus three makes 12 rows, with New
        // Age last at index 11.
        rows(channels, 12)
        assertEquals("New Age", text(row(channels, 11), R.id.title))
    }

    @Test
    fun allSongsPageThatFailsIsAskedForAgainOnTheNextScroll() {
        val extra = (1..9).joinToString("") { "{\"id\": \"cx$it\", \"radio_name\": \"Extra $it\", \"songs\": [\"101\"]}, " }
        signIn("\"channels\": [" to "\"channels\": [$extra")
        tab(R.id.actionMyMusic)
        val channels = screen("All Songs").findViewById<RecyclerView>(R.id.categoryList)
        rows(channels, 11) // ten channels and the loading row
        // With the server down, the next page fails and the loading row goes, leaving ten rows.
        AppDriver.stopServer()
        channels.scrollToPosition(10)
        rows(channels, 10)
        AppDriver.startServer(AppDriver.dataWith("\"channels\": [" to "\"channels\": [$extra"))
        // Scrolling back to the top and then down to the end is what asks for the failed page
        // again.
        channels.scrollToPosition(0)
        AppDriver.waitUntil { true }
        channels.scrollToPosition(9)
        rows(channels, 12)
        assertEquals("New Age", text(row(channels, 11), R.id.title))
    }

    @Test
    fun myPlaylistsStartWithTheFirstFormThenCreateListAndDelete() {
        signIn()
        tab(R.id.actionMyMusic)
        screen("MyMusicFragment").findViewById<View>(R.id.myPlaylist).performClick()
        val mine = screen("MyPlayList")
        // A user with no playlists first sees the first-playlist form.
        assertTrue(AppDriver.waitUntil { mine.findViewById<View>(R.id.firstPlayList).visibility == View.VISIBLE })
        mine.findViewById<EditText>(R.id.title).setText("Road Trip")
        mine.findViewById<RadioButton>(R.id.radioPrivate).isChecked = true
        mine.findViewById<View>(R.id.createFirst).performClick()
        val list = mine.findViewById<RecyclerView>(R.id.myPlaylist)
        rows(list, 1)
        assertEquals(View.GONE, mine.findViewById<View>(R.id.firstPlayList).visibility)

        mine.findViewById<View>(R.id.createPlaylist).performClick()
        val dialog = screen("dialog")
        dialog.findViewById<EditText>(R.id.title).setText("Party")
        dialog.findViewById<View>(R.id.createPlaylist).performClick()
        rows(list, 2)
        // The private Road Trip has privacy 1. Party, made without touching privacy, has 0.
        assertEquals(listOf("1", "0"), ApiClient.getClient().getMyPlayList(userId).blockingGet().map { it.privacy })

        row(list, 0).findViewById<View>(R.id.moreIcon).performClick()
        // The row menu opens as a dialog. Deleting row 0, Road Trip, leaves only Party.
        AppDriver.latestDialog()!!.findViewById<View>(R.id.delete).performClick()
        rows(list, 1)
        assertEquals("Party", text(row(list, 0), R.id.playListName))
    }

    @Test
    fun publicPlaylistsLeaveOutEmptyOnesAndOpenWithTheirSongs() {
        signIn()
        // A public playlist with no songs, made through the API. The public list still shows only
        // two rows, so it is left out.
        ApiClient.getClient().createPlayList("Nothing Yet", 0, userId, " ").blockingGet()
        tab(R.id.actionMyMusic)
        screen("MyMusicFragment").findViewById<View>(R.id.publicPlaylist).performClick()
        val list = screen("PublicPlayList").findViewById<RecyclerView>(R.id.publicPlaylist)
        rows(list, 2)
        assertEquals("Late Night", text(row(list, 1), R.id.listTitle))
        row(list, 1).performClick()
        val songs = screen("PlayListSongs").findViewById<RecyclerView>(R.id.songsList)
        rows(songs, 3)
        assertEquals("Baadal Ki Baat", text(row(songs, 0), R.id.name))
    }

    @Test
    fun heartAddsTheSongToAPlaylistMarksItsRowAndTheOwnListRemovesIt() {
        signIn()
        // Road Trip becomes the user's first playlist, row 0 in the add dialog.
        ApiClient.getClient().createPlayList("Road Trip", 1, userId, " ").blockingGet()
        val songs = channelSongs(0)
        rows(songs, 4)
        row(songs, 1).findViewById<View>(R.id.favouriteIcon).performClick()
        val add = screen("dialog")
        val lists = add.findViewById<RecyclerView>(R.id.rvMyPlaylist)
        rows(lists, 1)
        add.findViewById<View>(R.id.createPlaylist).performClick()
        // Waits until the shown dialog is a different one from the add dialog, then takes that
        // create dialog's view.
        val create = AppDriver.run { waitUntil { shown("dialog")?.view !== add }; shown("dialog")!!.view!! }
        create.findViewById<EditText>(R.id.title).setText("Party")
        create.findViewById<View>(R.id.createPlaylist).performClick()
        // The new list joins the still-open add dialog's list, making two.
        rows(lists, 2)
        row(lists, 0).performClick()
        assertTrue(AppDriver.waitUntil { ShadowToast.getTextOfLatestToast() == "Song has been added to Road Trip." })
        // Only the hearted row, index 1, turns filled, while row 0 keeps the border.
        assertEquals(R.drawable.ic_favorite_black_24dp, heart(row(songs, 1)))
        assertEquals(R.drawable.ic_favorite_border_black_24dp, heart(row(songs, 0)))
        add.findViewById<View>(R.id.closeIcon).performClick()

        home.onBackPressed()
        screen("MyMusicFragment").findViewById<View>(R.id.myPlaylist).performClick()
        val mine = screen("MyPlayList").findViewById<RecyclerView>(R.id.myPlaylist)
        rows(mine, 2)
        // Road Trip holds the one added song. Deleting it empties the list, and the server's count
        // drops to 0.
        row(mine, 0).performClick()
        val own = screen("PlayListSongs").findViewById<RecyclerView>(R.id.songsList)
        rows(own, 1)
        row(own, 0).findViewById<View>(R.id.moreInfoIcon).performClick()
        AppDriver.latestDialog()!!.findViewById<View>(R.id.delete).performClick()
        rows(own, 0)
        assertTrue(AppDriver.waitUntil { ApiClient.getClient().getMyPlayList(userId).blockingGet()[0].totalSongs == 0L })
    }

    @Test
    fun searchFindsSongsByNameOrMovieClearsWhenEmptyAndPlaysAResult() {
        signIn()
        tab(R.id.actionMyMusic)
        screen("MyMusicFragment").findViewById<View>(R.id.searchIcon).performClick()
        val search = screen("RadioSearchFragment")
        val box = search.findViewById<SearchView>(R.id.searchView)
        val results = search.findViewById<RecyclerView>(R.id.recyclerView)
        // kinare is not in the shown song name, so the match comes from another field. An empty
        // query then clears the results.
        box.setQuery("kinare", false)
        rows(results, 1)
        assertEquals("Tum Hi Ho Sapna", text(row(results, 0), R.id.name))
        box.setQuery("", false)
        rows(results, 0)
        box.setQuery("dil", false)
        rows(results, 2)
        // The second dil result is song 105.
        row(results, 1).performClick()
        playing("105")
    }

    @Test
    fun songInfoShowsTheSongsDetails() {
        signIn()
        val songs = channelSongs(0)
        row(songs, 0).findViewById<View>(R.id.moreInfoIcon).performClick()
        // For a channel song, delete stays hidden, unlike in an own playlist's menu.
        assertEquals(View.GONE, AppDriver.latestDialog()!!.findViewById<View>(R.id.delete).visibility)
        AppDriver.latestDialog()!!.findViewById<View>(R.id.viewInfo).performClick()
        val info = screen("dialog")
        assertEquals(listOf("Meera Sen", "1957", "Raahi", "Ravi Lal", "Anand Kavi", "Recorded in a single take."),
                listOf(R.id.singer, R.id.year, R.id.movie, R.id.composer, R.id.lyricist, R.id.didYouNo).map { text(info, it) })
        assertEquals(4.5f, info.findViewById<RatingBar>(R.id.gpRating).rating)
    }

    @Test
    fun playerPlaysPausesMovesSeeksShowsInfoAndMarksAFavourite() {
        signIn()
        ApiClient.getClient().createPlayList("Road Trip", 1, userId, " ").blockingGet()
        // Channel 0, song 1 is 102, and next and previous step through 103 and back.
        val player = playerOn(0, 1)
        playing("102")
        player.findViewById<View>(R.id.playPauseIcon).performClick()
        assertTrue(AppDriver.waitUntil { !MusicPlayer.isPlaying })
        player.findViewById<View>(R.id.playPauseIcon).performClick()
        playing("102")
        player.findViewById<View>(R.id.nextIcon).performClick()
        playing("103")
        player.findViewById<View>(R.id.previousIcon).performClick()
        playing("102")
        seek(player.findViewById(R.id.seekBar), 50)
        // Seeking to 50 percent puts the position at exactly half the duration in whole
        // milliseconds.
        assertEquals(MusicPlayer.duration / 2, MusicPlayer.currentPosition)

        player.findViewById<View>(R.id.infoIcon).performClick()
        assertEquals("Kishan Rao", text(screen("dialog"), R.id.singer))
        val heart = player.findViewById<ImageView>(R.id.favoriteIcon)
        heart.performClick()
        // The wait's result is not asserted. The row tap below fails if no add dialog shows.
        AppDriver.waitUntil { shown("dialog") is AddToPlayListDialog }
        row(screen("dialog").findViewById(R.id.rvMyPlaylist), 0).performClick()
        assertTrue(AppDriver.waitUntil { shadowOf(heart.drawable).createdFromResId == R.drawable.ic_favorite_black_24dp })
        assertEquals(1L, ApiClient.getClient().getMyPlayList(userId).blockingGet()[0].totalSongs)
    }

    @Test
    fun atASongsEndTheNextPlaysShuffleJumpsAndRepeatReplays() {
        signIn()
        // Channel 0, song 2 is 103, and at its end 104 follows.
        val player = playerOn(0, 2)
        playing("103")
        finish()
        playing("104")
        // Shuffle on: 104 sits at position 3 of the channel's four songs, so another song lands at
        // 0, 1 or 2.
        player.findViewById<View>(R.id.shuffleIcon).performClick()
        finish()
        val at = MusicPlayer.songPosition!!
        assertTrue(at < 3)
        playing(MusicPlayer.currentAudio!!.id)
        player.findViewById<View>(R.id.shuffleIcon).performClick()
        // Shuffle off, repeat on: at the end, the same position plays again.
        player.findViewById<View>(R.id.repeatIcon).performClick()
        finish()
        assertEquals(at, MusicPlayer.songPosition)
        playing(MusicPlayer.currentAudio!!.id)
    }

    @Test
    fun miniPlayerShowsTheRadioSongPausesItAndLeadsBackToTheRadioTab() {
        signIn()
        tab(R.id.actionRadio)
        val radio = screen("GPRadioFragment")
        assertTrue(AppDriver.waitUntil { radio.findViewById<ViewPager>(R.id.viewPager).adapter?.count == 10 })
        radio.findViewById<View>(R.id.playPauseIcon).performClick()
        assertTrue(AppDriver.waitUntil { MusicPlayer.isPlaying && MusicPlayer.duration > 0 })
        tab(R.id.actionMyMusic)
        val mini = screen("SmallPlayer")
        assertEquals(MusicPlayer.currentAudio!!.song, text(mini, R.id.songName))
        // For a radio song, the mini player's playlist icon stays invisible.
        assertEquals(View.INVISIBLE, mini.findViewById<View>(R.id.playListIcon).visibility)
        mini.findViewById<View>(R.id.playPauseIcon).performClick()
        assertTrue(AppDriver.waitUntil { !MusicPlayer.isPlaying })
        // Tapping the mini player brings back the radio screen and selects its tab.
        mini.performClick()
        screen("GPRadioFragment")
        assertEquals(R.id.actionRadio, home.findViewById<BottomNavigationView>(R.id.bottomNavView).selectedItemId)
    }

    @Test
    fun miniPlayerOfAChannelSongListsItsSongsAndReopensThePlayer() {
        signIn()
        // Channel 1, song 0 is 105 in Dance Floor. The mini player lists that channel's three
        // songs and reopens the player under its title.
        playerOn(1, 0)
        playing("105")
        home.onBackPressed()
        val mini = screen("SmallPlayer")
        assertEquals("Nacho Saari Raat", text(mini, R.id.songName))
        mini.findViewById<View>(R.id.playListIcon).performClick()
        rows(screen("PlayListSongs").findViewById(R.id.songsList), 3)
        home.onBackPressed()
        screen("SmallPlayer").performClick()
        assertEquals("Dance Floor", text(screen("PlayerFragment"), R.id.radioTitle))
    }

    @Test
    fun playerActivityStartedWithItsExtrasPlaysAndSeeksTheChosenSong() {
        signIn()
        ApiClient.getClient().createPlayList("Road Trip", 1, userId, " ").blockingGet()
        // The ch1 songs fetched through the API are passed in as extras, and position 1 is 102.
        val songs = ApiClient.getClient().getPlaylist("ch1", userId).blockingGet()
        // the radio has bound the music service already
        tab(R.id.actionRadio)
        val radio = screen("GPRadioFragment")
        assertTrue(AppDriver.waitUntil { radio.findViewById<ViewPager>(R.id.viewPager).adapter?.count == 10 })
        radio.findViewById<View>(R.id.playPauseIcon).performClick()
        assertTrue(AppDriver.waitUntil { MusicPlayer.isPlaying })
        val controller = Robolectric.buildActivity(PlayerActivity::class.java, Intent(app, PlayerActivity::class.java).putExtra("playListName", "Evergreen")
                .putExtra("position", 1).putParcelableArrayListExtra("songList", ArrayList(songs))).setup()
        val player = controller.get()
        playing("102")
        assertEquals("Evergreen", player.findViewById<TextView>(R.id.radioTitle).text)
        seek(player.findViewById(R.id.seekBar), 25)
        assertEquals(MusicPlayer.duration / 4, MusicPlayer.currentPosition)
        player.findViewById<View>(R.id.nextIcon).performClick()
        playing("103")
        val heart = player.findViewById<ImageView>(R.id.favoriteIcon)
        heart.performClick()
        row(screen("dialog", player).findViewById(R.id.rvMyPlaylist), 0).performClick()
        assertTrue(AppDriver.waitUntil { shadowOf(heart.drawable).createdFromResId == R.drawable.ic_favorite_black_24dp })
        // the screen closed, the service it found bound no longer calls it
        controller.pause().stop().destroy()
        // Reflection reads the service's listener list. After destroy, the activity must be gone
        // from it.
        val listeners = MusicService::class.java.getDeclaredField("playerServiceListeners").apply { isAccessible = true }
        assertFalse((listeners.get(MusicPlayer.mService) as List<*>).contains(player))
    }

    @Test
    fun searchActivityStartedByIntentFindsSongsAndShowsTheirInfo() {
        signIn()
        // Started as its own activity. The search box is the toolbar menu item's action view, so
        // the test waits for the menu to exist.
        val search = AppDriver.start(Intent(app, RadioSearchActivity::class.java)) as RadioSearchActivity
        val menu = search.findViewById<Toolbar>(R.id.toolbar).menu
        assertTrue(AppDriver.waitUntil { menu.findItem(R.id.action_filter_search) != null })
        (menu.findItem(R.id.action_filter_search).actionView as SearchView).setQuery("safar", false)
        val results = search.findViewById<RecyclerView>(R.id.recyclerView)
        rows(results, 2)
        row(results, 1).findViewById<View>(R.id.moreInfoIcon).performClick()
        AppDriver.latestDialog()!!.findViewById<View>(R.id.viewInfo).performClick()
        // The second safar result's info dialog shows its movie.
        assertEquals("Safar Nama", text(screen("dialog", search), R.id.movie))
    }
}
