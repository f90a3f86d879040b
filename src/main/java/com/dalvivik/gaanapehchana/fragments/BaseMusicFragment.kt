/*
 * A player screen that shows a list of songs as swipeable pages and drives the shared MusicPlayer
 * from its buttons, its pager and its seek bar. onViewCreated creates the pager adapter, wires the
 * listeners, then either fills the pages from songsList or hands off to setRadioPlayer. A button
 * tap or a swipe changes songsIndex, and playNextSongs keeps it in range, dims the buttons at the
 * ends and asks MusicPlayer to play that index. Service callbacks (onPreparing, onPreparedAudio,
 * onPlaying, onPaused, onTimeChanged) come back through the PlayerServiceListener interface and
 * update the same views. setupPlayer reads the lateinit adapter, so it has to run after
 * onViewCreated.
 */
package com.dalvivik.gaanapehchana.fragments

import android.content.ComponentName
import android.content.ServiceConnection
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView

import com.dalvivik.gaanapehchana.R
import com.dalvivik.gaanapehchana.adapter.PlayerPagerAdapter
import com.dalvivik.gaanapehchana.enums.PlayerType
import com.dalvivik.gaanapehchana.fragments.dialogs.SongInfoDialog
import com.dalvivik.gaanapehchana.fragments.mymusic.PlayerViewFragment
import com.dalvivik.gaanapehchana.helper.ZoomOutPageTransformer
import com.dalvivik.gaanapehchana.models.response.PlayList
import com.dalvivik.gaanapehchana.services.MusicService
import com.dalvivik.gaanapehchana.utility.getDurationString
import com.dalvivik.gaanapehchana.utility.MusicPlayer
import com.dalvivik.gaanapehchana.widget.CustomViewPager

open class BaseMusicFragment : BaseFragment(), MusicService.PlayerServiceListener {
    protected var isMyPlayList = false
    protected lateinit var adapter: PlayerPagerAdapter
    protected var playListName = ""
    protected var playListId = ""
    /**
     * Starting page; setData copies it into songsIndex and the pager.
     */
    protected var position = 0
    protected var songsList: ArrayList<PlayList>? = null

    internal val myPlayListSongs = HashSet<Int>()
    /**
     * Chooses setData or setRadioPlayer in onViewCreated, so it has to be set before the view is
     * created; setupPlayer also passes it to MusicPlayer.
     */
    protected var playerType = PlayerType.RADIO
    /**
     * playing and paused mirror the service callbacks, and playPauseSongs reads them to choose
     * between pause and resume.
     */
    protected var paused = false
    protected var playing = false
    private var isShuffling = false
    private var isRepeat = false
    /**
     * Set only when this fragment did the binding itself, and cleared once the service is unbound.
     */
    private var serviceToken: MusicPlayer.ServiceToken? = null
    /**
     * Index of the selected song in both the adapter and the pager; next and previous taps can
     * push it one step out of range until playNextSongs clamps it.
     */
    protected var songsIndex = 0


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.activity_player, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // setupViewPager must come first because setListener and setData use the lateinit adapter
        // it creates.
        setupViewPager()
        setListener()
        if (playerType == PlayerType.MUSIC) {
            setData()
        } else {
            setRadioPlayer()
        }
    }

    /**
     * Hook that runs on every page selection, before the base class reacts to it.
     */
    protected open fun onPageSelected(position: Int) {
    }

    protected open fun setRadioPlayer() {

    }

    protected open fun setupViewPager() {
        adapter = PlayerPagerAdapter(childFragmentManager, ArrayList())
        requireView().findViewById<CustomViewPager>(R.id.viewPager).adapter = adapter
        // Keeps three pages on each side of the current one alive, so nearby song pages are not
        // recreated on every swipe.
        requireView().findViewById<CustomViewPager>(R.id.viewPager).offscreenPageLimit = 3
        requireView().findViewById<CustomViewPager>(R.id.viewPager).setPageTransformer(true, ZoomOutPageTransformer(true))
    }

    protected open fun setListener() {
        requireView().findViewById<ImageButton>(R.id.backIcon).setOnClickListener {
            activity?.onBackPressed()
        }
        requireView().findViewById<ImageView>(R.id.playPauseIcon).setOnClickListener {
            playPauseSongs()
        }
        requireView().findViewById<ImageView>(R.id.repeatIcon).setOnClickListener {
            repeatSongs()
        }
        requireView().findViewById<ImageView>(R.id.shuffleIcon).setOnClickListener {
            shuffleSongs()
        }
        requireView().findViewById<ImageView>(R.id.nextIcon).setOnClickListener {
            // The index may now equal adapter.count; playNextSongs clamps it back and skips
            // playback in that case.
            songsIndex++
            playNextSongs()
        }
        requireView().findViewById<ImageView>(R.id.previousIcon).setOnClickListener {
            songsIndex--
            playNextSongs()
        }
        requireView().findViewById<CustomViewPager>(R.id.viewPager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageSelected(position: Int) {
                this@BaseMusicFragment.onPageSelected(position)
                // When the page change came from code that had already set songsIndex, the
                // positions match and no second playback starts; only a user swipe restarts the
                // song.
                if (position != songsIndex) {
                    songsIndex = position
                    playNextSongs()
                }
                // The heart icon follows the selected song's inMyPlaylist flag; a missing song
                // shows the outline.
                requireView().findViewById<ImageButton>(R.id.favoriteIcon).setImageResource(if (adapter.getSong(position)?.inMyPlaylist == true) R.drawable.ic_favorite_black_24dp else R.drawable.ic_favorite_border_black_24dp)
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })
        requireView().findViewById<SeekBar>(R.id.seekBar).setOnSeekBarChangeListener(SeekBarListener())
        requireView().findViewById<ImageButton>(R.id.favoriteIcon).setOnClickListener(
                FavoriteListener(
                        this
                )
        )
        requireView().findViewById<ImageButton>(R.id.infoIcon).setOnClickListener {
            // Uses songsIndex rather than the pager's currentItem to pick the song for the info
            // dialog.
            adapter.getSong(songsIndex)?.let {
                val dialog = SongInfoDialog.newInstance(it)
                activity?.supportFragmentManager?.let { manager -> dialog.show(manager, "dialog") }
            }
        }
    }

    protected open fun setData() {
        requireView().findViewById<FrameLayout>(R.id.progressbaView).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.radioTitle).text = playListName
        // With a null songsList the adapter stays empty.
        songsList?.let { list ->
            adapter.addAll(list)
            requireView().findViewById<ImageButton>(R.id.favoriteIcon).setImageResource(if (list.getOrNull(0)?.inMyPlaylist == true) R.drawable.ic_favorite_black_24dp else R.drawable.ic_favorite_border_black_24dp)
        }
        // Setting songsIndex before moving the pager means the page listener sees matching
        // positions and does not start playback from setData.
        songsIndex = position
        requireView().findViewById<CustomViewPager>(R.id.viewPager).currentItem = position
    }

    // Keeps songsIndex within the list, updates the previous/next buttons and plays the selected song
    private fun playNextSongs() {
        // Example with 5 songs: tapping previous at index 0 gives -1, which is reset to 0, and the
        // method returns without playing.
        if (songsIndex < 0) {
            songsIndex = 0
            requireView().findViewById<ImageView>(R.id.previousIcon).apply {
                alpha = 0.5f
                isEnabled = false
            }
            return
        }
        // At either end only the matching button is dimmed and disabled here; onPreparing later
        // sets both buttons.
        if (songsIndex == 0) requireView().findViewById<ImageView>(R.id.previousIcon).apply {
            alpha = 0.5f
            isEnabled = false
        }
        else if (songsIndex == adapter.count - 1) requireView().findViewById<ImageView>(R.id.nextIcon).apply {
            alpha = 0.5f
            isEnabled = false
        } else if (songsIndex >= adapter.count) {
            songsIndex = adapter.count - 1
            requireView().findViewById<ImageView>(R.id.nextIcon).apply {
                alpha = 0.5f
                isEnabled = false
            }
            return
        } else {
            requireView().findViewById<ImageView>(R.id.previousIcon).apply {
                alpha = 1f
                isEnabled = true
            }
            requireView().findViewById<ImageView>(R.id.nextIcon).apply {
                alpha = 1f
                isEnabled = true
            }
        }
        // The pager moves only when it differs, and because the indexes now match, its listener
        // will not call back into this method.
        if (requireView().findViewById<CustomViewPager>(R.id.viewPager).currentItem != songsIndex)
            requireView().findViewById<CustomViewPager>(R.id.viewPager).currentItem = songsIndex
        play()
    }

    /**
     * Playback goes by index into the playlist handed to MusicPlayer in setupPlayer or
     * onServiceConnected.
     */
    protected open fun play() {
        MusicPlayer.stop()
        MusicPlayer.play(songsIndex)
    }

    protected open fun playPauseSongs() {
        // Pauses only when playing and not paused; otherwise it resumes MusicPlayer.songPosition,
        // and if that is null the function returns and nothing happens.
        if (playing && !paused) MusicPlayer.pause() else MusicPlayer.play(MusicPlayer.songPosition ?: return)
    }

    private fun repeatSongs() {
        // The flag is local and only flipped here; setPlayerState reloads it from MusicPlayer. The
        // icon is tinted red while repeat is on.
        isRepeat = !isRepeat
        if (isRepeat) {
            requireView().findViewById<ImageView>(R.id.repeatIcon).setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN)
        } else
            requireView().findViewById<ImageView>(R.id.repeatIcon).clearColorFilter()
        MusicPlayer.repeatSongs(isRepeat)
    }

    private fun shuffleSongs() {
        // Same toggle pattern as repeatSongs, applied to shuffle.
        isShuffling = !isShuffling
        if (isShuffling) {
            requireView().findViewById<ImageView>(R.id.shuffleIcon).setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN)
        } else
            requireView().findViewById<ImageView>(R.id.shuffleIcon).clearColorFilter()
        MusicPlayer.shuffleSongs(isShuffling)
    }

    override fun onCompletedAudio() {
    }

    override fun onPreparedAudio(audioName: String?, duration: Long) {

        // Resets the seek bar to 0 on the 0–100 percentage scale that onTimeChanged fills in.
        requireView().findViewById<SeekBar>(R.id.seekBar).apply {
            progress = 0
            max = 100
        }
        // Swaps the loading spinner that onPreparing showed back to the play/pause button.
        requireView().findViewById<ImageView>(R.id.playPauseIcon).visibility = View.VISIBLE
        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        adapter.currentFragment?.start()
    }

    override fun onPaused() {
        playing = false
        paused = true
        requireView().findViewById<ImageView>(R.id.playPauseIcon).setImageResource(R.drawable.ic_play_new)
        adapter.currentFragment?.pauseAnimation()
    }

    override fun onPlaying() {
        playing = true
        paused = false
        requireView().findViewById<ImageView>(R.id.playPauseIcon).setImageResource(R.drawable.ic_pause_new)
        adapter.currentFragment?.resumeAnimation()
    }

    override fun onContinueAudio() {

    }

    override fun onTimeChanged(currentTime: Long, duration: Long) {
        // View updates are posted to the UI thread; if the fragment has no activity, the update is
        // dropped. setPlayerState also calls this method directly to fill in the bar and times at
        // once.
        activity?.runOnUiThread {
            if (duration > 0 && view != null) {
                // Progress is a percentage matching max = 100 from onPreparedAudio. For example,
                // currentTime 45000 of duration 180000 gives 25. The duration > 0 check avoids
                // dividing by zero before a track reports its length; an update posted just before
                // the view was destroyed has nothing left to show.
                requireView().findViewById<SeekBar>(R.id.seekBar)?.progress = (currentTime * 100 / duration).toInt()
                requireView().findViewById<TextView>(R.id.timer)?.text = currentTime.getDurationString()
                requireView().findViewById<TextView>(R.id.remainingTime)?.text = (duration - currentTime).getDurationString()
            }
        }
    }

    /**
     * Not an inner class, so it holds no reference to the fragment.
     */
    private class SeekBarListener : SeekBar.OnSeekBarChangeListener {

        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            // Progress set by onTimeChanged has fromUser false, so routine updates never seek the
            // track back.
            if (fromUser) {
                // MusicService.seekTo takes the percentage of the track.
                MusicPlayer.seekTo(progress)
            }
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {}

        override fun onStopTrackingTouch(seekBar: SeekBar) {}
    }

    /**
     * The service reports the index it is about to play, for example when it moves on by itself,
     * and the fragment follows it.
     */
    override fun onPreparing(position: Int) {
        // Setting songsIndex before currentItem keeps the page listener from restarting playback.
        songsIndex = position
        requireView().findViewById<CustomViewPager>(R.id.viewPager).currentItem = position
        // The spinner replaces the play/pause button until onPreparedAudio swaps them back.
        requireView().findViewById<ImageView>(R.id.playPauseIcon).visibility = View.GONE
        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        if (songsIndex == adapter.count - 1) requireView().findViewById<ImageView>(R.id.nextIcon).apply {
            alpha = 0.5f
            isEnabled = false
        }
        if (songsIndex == 0) {
            requireView().findViewById<ImageView>(R.id.previousIcon).apply {
                alpha = 0.5f
                isEnabled = false
            }
            requireView().findViewById<ImageView>(R.id.nextIcon).apply {
                alpha = 1f
                isEnabled = true
            }
        } else if (songsIndex == adapter.count - 1) {
            requireView().findViewById<ImageView>(R.id.nextIcon).apply {
                alpha = 0.5f
                isEnabled = false
            }
            requireView().findViewById<ImageView>(R.id.previousIcon).apply {
                alpha = 1f
                isEnabled = true
            }
        } else {
            requireView().findViewById<ImageView>(R.id.previousIcon).apply {
                alpha = 1f
                isEnabled = true
            }
            requireView().findViewById<ImageView>(R.id.nextIcon).apply {
                alpha = 1f
                isEnabled = true
            }
        }
    }

    protected fun setupPlayer() {
        // When no service is bound yet, binding is started and the rest of the setup waits for
        // mConnection.onServiceConnected.
        if (MusicPlayer.mService == null) serviceToken = MusicPlayer.bindToService(
                activity, mConnection
        ) else {
            MusicPlayer.registerServicePlayerListener(this)
            MusicPlayer.playList = songsList
            MusicPlayer.playListName = playListName
            MusicPlayer.playListId = playListId
            MusicPlayer.playerType = playerType
            // If the service is already on the selected song, for example when the screen is
            // reopened during playback, the fragment only mirrors its state instead of restarting
            // the song.
            if (MusicPlayer.currentAudio?.id == adapter.getSong(songsIndex)?.id) {
                setPlayerState()
            } else {
                playNextSongs()
            }

        }
    }

    /**
     * On connection it gives MusicPlayer the same listener and playlist as setupPlayer, but always
     * starts playback of songsIndex.
     */
    private val mConnection = object : ServiceConnection {

        override fun onServiceConnected(className: ComponentName, service: IBinder) {

            MusicPlayer.registerServicePlayerListener(this@BaseMusicFragment)
            MusicPlayer.playList = songsList
            MusicPlayer.playListName = playListName
            MusicPlayer.playListId = playListId
            MusicPlayer.playerType = playerType
            playNextSongs()
        }

        override fun onServiceDisconnected(className: ComponentName) {
            // Clearing mService makes the next setupPlayer call bind again.
            MusicPlayer.mService = null
            playing = false
            paused = true
        }
    }

    /**
     * Copies playing, shuffle and repeat from MusicPlayer so the icons match the service; paused
     * is always the opposite of playing.
     */
    private fun setPlayerState() {
        playing = MusicPlayer.isPlaying
        isShuffling = MusicPlayer.isShuffling
        isRepeat = MusicPlayer.isRepeating
        paused = !playing
        onTimeChanged(MusicPlayer.currentPosition, MusicPlayer.duration)
        requireView().findViewById<ImageView>(R.id.playPauseIcon).setImageResource(if (playing) R.drawable.ic_pause_new else R.drawable.ic_play_new)
        if (isShuffling) {
            requireView().findViewById<ImageView>(R.id.shuffleIcon).setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN)
        } else
            requireView().findViewById<ImageView>(R.id.shuffleIcon).clearColorFilter()
        if (isRepeat) {
            requireView().findViewById<ImageView>(R.id.repeatIcon).setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN)
        } else
            requireView().findViewById<ImageView>(R.id.repeatIcon).clearColorFilter()
        // The Handler is created on the calling thread's looper and starts the current page
        // fragment after 1500 ms.
        Handler().postDelayed(
                {
                    adapter.currentFragment?.start()
                },
                1500
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Unregistering here stops service callbacks from calling requireView once the view is
        // gone.
        MusicPlayer.unregisterServicePlayerListener(this)
        if (serviceToken != null) {
            MusicPlayer.unbindFromService(serviceToken)
            // Nulling the token keeps onDestroy from unbinding a second time after onDestroyView
            // has already done it.
            serviceToken = null
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Repeats the onDestroyView cleanup; both the unregister and the null-checked unbind are
        // harmless to run twice.
        MusicPlayer.unregisterServicePlayerListener(this)
        if (serviceToken != null) {
            MusicPlayer.unbindFromService(serviceToken)
            serviceToken = null
        }
    }
}
