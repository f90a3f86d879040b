/*
 * Shows a swipeable pager of songs from the launching intent and drives a shared MusicPlayer
 * through a bound MusicService, with this activity registered as the service's listener. onCreate
 * reads extras, builds an empty pager, wires the controls, then loads the songs and calls
 * setupPlayer, which binds the service or reuses the existing binding. Next, previous, swipe and
 * service callbacks all move songsIndex, and playNextSongs clamps it, updates the arrow buttons,
 * syncs the pager and restarts playback. The service's callbacks keep the playing and paused
 * flags, play icon, spinner and seek bar in step with the player.
 */
package com.dalvivik.gaanapehchana.view

import android.content.ComponentName
import android.content.ServiceConnection
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.support.v4.view.ViewPager
import android.util.TypedValue
import android.view.View

import com.dalvivik.gaanapehchana.BaseActivity
import com.dalvivik.gaanapehchana.R
import com.dalvivik.gaanapehchana.adapter.PlayerPagerAdapter
import com.dalvivik.gaanapehchana.fragments.dialogs.SongInfoDialog
import com.dalvivik.gaanapehchana.helper.ZoomOutPageTransformer
import com.dalvivik.gaanapehchana.models.response.PlayList
import com.dalvivik.gaanapehchana.services.MusicService
import com.dalvivik.gaanapehchana.utility.getDurationString
import com.dalvivik.gaanapehchana.utility.MusicPlayer
import com.dalvivik.gaanapehchana.widget.CustomViewPager
import kotlinx.android.synthetic.main.activity_player.*

class PlayerActivity : BaseActivity(), MusicService.PlayerServiceListener {

    private lateinit var adapter: PlayerPagerAdapter
    // Non-null only when this instance did the binding, so onDestroy unbinds only then.
    private var serviceToken: MusicPlayer.ServiceToken? = null
    private var songsList: ArrayList<PlayList>? = null
    private var playListName: String = ""
    var playListId: String = ""
    // Index of the selected song; the pager, the buttons and the player are all kept equal to it.
    private var songsIndex: Int = 0
    // Set only by the onPlaying, onPaused and disconnect callbacks and by setPlayerState;
    // playPauseSongs reads them to choose between pause and play.
    private var playing: Boolean = false
    private var paused: Boolean = false
    private var isShuffling: Boolean = false
    private var isRepeat: Boolean = false
    // Start index taken from the intent; it seeds songsIndex and the pager in setData.
    private var position: Int = 0
    private var isMyPlayList = false
    val myPlayListSongs = HashSet<Int>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)
        getDataFromIntent()
        setupViewPager()
        setListener()
        setData()
    }

    private fun getDataFromIntent() {
        intent?.apply {
            playListId = getStringExtra("playListId") ?: ""
            // Falls back to the app's radio title when no name is passed.
            playListName = getStringExtra("playListName") ?: getString(R.string.dalvivik_radio)
            position = getIntExtra("position", 0)
            isMyPlayList = getBooleanExtra("isMyPlayList", false)
            // May stay null; setData and the player then get no songs.
            songsList = getParcelableArrayListExtra("songList")
        }
    }

    private fun setupViewPager() {
        // Starts empty so the pager exists before any data; setData fills it.
        val songs = arrayListOf<PlayList>()
        adapter = PlayerPagerAdapter(supportFragmentManager, songs)
        // 80dp in pixels, used as a negative margin so neighbouring pages overlap the current one.
        val pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80f, resources.displayMetrics).toInt()
        viewPager.pageMargin = -pixels
        viewPager.clipToPadding = false
        // Keeps up to five pages on each side attached, so nearby fragments survive swipes.
        viewPager.offscreenPageLimit = 5
        viewPager.adapter = adapter
        viewPager.setPageTransformer(true, ZoomOutPageTransformer(true))
    }

    private fun setListener() {
        backIcon.setOnClickListener { onBackPressed() }
        playPauseIcon.setOnClickListener { playPauseSongs() }
        repeatIcon.setOnClickListener { repeatSongs() }
        shuffleIcon.setOnClickListener { shuffleSongs() }
        nextIcon.setOnClickListener {
            // songsIndex may step past either end here; playNextSongs clamps it back.
            songsIndex += 1
            playNextSongs()
        }
        previousIcon.setOnClickListener {
            songsIndex -= 1
            playNextSongs()
        }

        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageSelected(position: Int) {
                // Guards against restarting playback when the page change came from code that
                // already set songsIndex, such as playNextSongs or onPreparing.
                if (position != songsIndex) {
                    songsIndex = position
                    playNextSongs()
                }
                // Reset on every selection so the heart always matches the song now shown.
                val inList = adapter.getSong(position)?.inMyPlaylist ?: false
                favoriteIcon.setImageResource(if (inList) R.drawable.ic_favorite_black_24dp else R.drawable.ic_favorite_border_black_24dp)
            }
        })
        seekBar.setOnSeekBarChangeListener(SeekBarChangeListener())
        favoriteIcon.setOnClickListener(FavoriteClickListener(this))
        infoIcon.setOnClickListener {
            MusicPlayer.currentAudio?.let {
                val dialog = SongInfoDialog.newInstance(it)
                dialog.show(supportFragmentManager, "dialog")
            }
        }
    }

    private fun setData() {
        radioTitle.text = playListName
        songsList?.let {
            adapter.addAll(it)
            // Heart for the first song only; onPageSelected updates it when another page is
            // selected.
            val inList = it.getOrNull(0)?.inMyPlaylist ?: false
            favoriteIcon.setImageResource(if (inList) R.drawable.ic_favorite_black_24dp else R.drawable.ic_favorite_border_black_24dp)
        }
        // Set before moving the pager so onPageSelected finds position equal to songsIndex and
        // does not start playback; setupPlayer starts it instead.
        songsIndex = position
        viewPager.currentItem = position
        setupPlayer()
    }

    private fun playNextSongs() {
        // Below zero means previous was pressed on the first song: clamp back to 0 and return
        // without restarting the song.
        if (songsIndex < 0) {
            songsIndex = 0
            previousIcon.alpha = 0.5f
            previousIcon.isEnabled = false
            return
        } else if (songsIndex == 0) {
            previousIcon.alpha = 0.5f
            previousIcon.isEnabled = false
            nextIcon.alpha = 1.0f
            nextIcon.isEnabled = true
        } else if (songsIndex == adapter.count - 1) {
            nextIcon.alpha = 0.5f
            nextIcon.isEnabled = false
            previousIcon.alpha = 1.0f
            previousIcon.isEnabled = true
        } else if (songsIndex >= adapter.count) {
            songsIndex = adapter.count - 1
            nextIcon.alpha = 0.5f
            nextIcon.isEnabled = false
            return
        } else {
            previousIcon.alpha = 1.0f
            previousIcon.isEnabled = true
            nextIcon.alpha = 1.0f
            nextIcon.isEnabled = true
        }
        // Only moves the pager when it differs, which also avoids a second call through
        // onPageSelected.
        if (viewPager.currentItem != songsIndex) {
            viewPager.currentItem = songsIndex
        }
        // Stops the current track before playing the new index so the two do not overlap.
        MusicPlayer.stop()
        MusicPlayer.play(songsIndex)
    }

    private fun playPauseSongs() {
        // Pauses only while actively playing; in any other state it resumes from
        // MusicPlayer.songPosition, and does nothing when that is null.
        if (playing && !paused) {
            MusicPlayer.pause()
        } else {
            MusicPlayer.songPosition?.let {
                MusicPlayer.play(it)
            }
        }
    }

    private fun repeatSongs() {
        isRepeat = !isRepeat
        if (isRepeat) {
            // The red tint marks repeat as on.
            repeatIcon.setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN)
        } else {
            repeatIcon.clearColorFilter()
        }
        // The icon tint and the player's flag are toggled together so they stay in step.
        MusicPlayer.repeatSongs(isRepeat)
    }

    private fun shuffleSongs() {
        isShuffling = !isShuffling
        if (isShuffling) {
            shuffleIcon.setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN)
        } else {
            shuffleIcon.clearColorFilter()
        }
        MusicPlayer.shuffleSongs(isShuffling)
    }

    override fun onPreparedAudio(mediaId: String?, duration: Long) {
        seekBar.progress = 0
        // Progress is kept as a percentage; onTimeChanged scales it to 0..100.
        seekBar.max = 100
        playPauseIcon.visibility = View.VISIBLE
        progressBar.visibility = View.GONE
        // Playback is prepared, so the spinner gives way to the play button and the current page
        // starts.
        adapter.currentFragment?.start()
    }

    override fun onContinueAudio() {

    }

    override fun onPaused() {
        playing = false
        paused = true
        playPauseIcon.setImageResource(R.drawable.ic_play)
        adapter.currentFragment?.pauseAnimation()
    }

    override fun onPlaying() {
        playing = true
        paused = false
        playPauseIcon.setImageResource(R.drawable.ic_pause)
        adapter.currentFragment?.resumeAnimation()
    }

    // Posts the update to the UI thread so it can be called from any thread.
    override fun onTimeChanged(current: Long, duration: Long) {
        runOnUiThread {
            if (duration > 0) {
                // Percent played: 30000 ms of 120000 ms gives 25. The check above skips a zero
                // duration, so there is no division by zero.
                seekBar.progress = ((current * 100) / duration).toInt()
                timer.text = current.getDurationString()
                remainingTime.text = (duration - current).getDurationString()
            }
        }
    }

    override fun onCompletedAudio() {

    }

    // songsIndex is set before the pager moves, so onPageSelected sees no change and does not call
    // playNextSongs again.
    override fun onPreparing(position: Int) {
        songsIndex = position
        viewPager.currentItem = position
        playPauseIcon.visibility = View.GONE
        progressBar.visibility = View.VISIBLE
        if (songsIndex == adapter.count - 1) {
            nextIcon.alpha = 0.5f
            nextIcon.isEnabled = false
        }
    }


    // Without a service it binds and continues in onServiceConnected; with one it hands over the
    // playlist right away.
    private fun setupPlayer() {
        if (MusicPlayer.mService == null) {
            serviceToken = MusicPlayer.bindToService(this, mConnection)
        } else {
            MusicPlayer.registerServicePlayerListener(this)
            MusicPlayer.playList = songsList
            MusicPlayer.playListName = playListName
            MusicPlayer.playListId = playListId
            // Restarts only when the player holds a different song; if the same song is already
            // loaded it keeps playing and the UI copies its state.
            if (MusicPlayer.currentAudio?.id != (adapter.getSong(songsIndex)?.id)) {
                playNextSongs()
            } else {
                setPlayerState()
            }
        }
    }

    // Copies the live player state into the local flags and icons when reopening on the song that
    // is already playing.
    private fun setPlayerState() {
        playing = MusicPlayer.isPlaying
        isShuffling = MusicPlayer.isShuffling
        isRepeat = MusicPlayer.isRepeating
        paused = !playing
        onTimeChanged(MusicPlayer.currentPosition, MusicPlayer.duration)
        playPauseIcon.setImageResource(if (playing) R.drawable.ic_pause else R.drawable.ic_play)
        if (isShuffling) {
            shuffleIcon.setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN)
        } else {
            shuffleIcon.clearColorFilter()
        }
        if (isRepeat) {
            repeatIcon.setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN)
        } else {
            repeatIcon.clearColorFilter()
        }
        Handler().postDelayed(
            {
                adapter.currentFragment?.start()
            }, 1500)
    }

    // Runs only in the binding path of setupPlayer; playback starts once the connection exists.
    private val mConnection = object : ServiceConnection {
        override fun onServiceConnected(componentName: ComponentName, service: IBinder) {
            MusicPlayer.registerServicePlayerListener(this@PlayerActivity)
            MusicPlayer.playList = songsList
            MusicPlayer.playListName = playListName
            MusicPlayer.playListId = playListId
            playNextSongs()
        }

        override fun onServiceDisconnected(componentName: ComponentName) {
            // Clears the shared reference so the next setupPlayer call binds again.
            MusicPlayer.mService = null
            playing = false
            paused = true
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregisters always; unbinds only when this instance did the binding itself.
        MusicPlayer.unregisterServicePlayerListener(this)
        serviceToken?.let {
            MusicPlayer.unbindFromService(it)
            serviceToken = null
        }
    }
}
