/*
 * Acts as a mini player bar that mirrors the shared MusicPlayer state: the current song name, its
 * thumbnail and a play/pause icon. It registers as a player listener in onViewCreated and
 * unregisters in onDestroyView, so the view-updating callbacks arrive while a view exists. Tapping
 * the bar opens the full player, or selects the radio tab when the player type is RADIO. The
 * playlist button shows the queue in a songs fragment. onResume re-reads MusicPlayer so the bar
 * catches changes made while it was not resumed. Each click handler checks the network first and,
 * when offline, only shows a toast.
 */
package com.dalvivik.gaanapehchana.fragments.mymusic

import android.support.design.widget.BottomNavigationView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.os.Bundle
import android.widget.ImageButton
import android.widget.TextView

import com.dalvivik.gaanapehchana.R
import com.dalvivik.gaanapehchana.enums.PlayerType
import com.dalvivik.gaanapehchana.services.MusicService
import com.dalvivik.gaanapehchana.utility.MusicPlayer
import com.dalvivik.gaanapehchana.utility.isNetworkAvailable
import com.dalvivik.gaanapehchana.utility.loadUrl
import com.dalvivik.gaanapehchana.utility.showToast
import com.dalvivik.gaanapehchana.widget.CircleImageView

class SmallPlayerFragment : BaseRadioFragment(), MusicService.PlayerServiceListener {

    companion object {
        @JvmStatic
        fun newInstance() = SmallPlayerFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_small_player, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        MusicPlayer.registerServicePlayerListener(this)
        view.setOnClickListener {
            activity?.let {
                if (!it.isNetworkAvailable()) {
                    activity?.showToast(R.string.connection_error)
                    return@setOnClickListener
                }
                // A null name, id or position falls back to "", "" and 0. A null playList throws
                // on !!, and the exception is only logged.
                try {
                    // For radio playback the bar switches the activity's bottom navigation to the
                    // radio item instead of pushing a player fragment.
                    if (PlayerType.RADIO == MusicPlayer.playerType) {
                        activity?.findViewById<BottomNavigationView>(R.id.bottomNavView)?.selectedItemId = R.id.actionRadio
                    } else
                        loadFragment(PlayerFragment.newInstance(MusicPlayer.playListName
                                ?: "", MusicPlayer.playListId ?: "", MusicPlayer.songPosition
                                ?: 0, MusicPlayer.playList!!, false), "PlayerFragment")
                } catch (ex: Exception) {
                    Log.d("Error", ":${ex}")
                }
            }
        }
        view.findViewById<ImageButton>(R.id.playPauseIcon).setOnClickListener {
            activity?.let {
                if (!it.isNetworkAvailable()) {
                    activity?.showToast(R.string.connection_error)
                    return@setOnClickListener
                }
                // When nothing is playing, play restarts at songPosition. If songPosition is null,
                // the tap does nothing.
                if (MusicPlayer.isPlaying) {
                    MusicPlayer.pause()
                } else {
                    MusicPlayer.songPosition?.let { position -> MusicPlayer.play(position) }
                }
            }
        }
        view.findViewById<ImageButton>(R.id.playListIcon).setOnClickListener {
            activity?.let {activity->
                if (!activity.isNetworkAvailable()) {
                    activity.showToast(R.string.connection_error)
                    return@setOnClickListener
                }
                try {
                    // The queue is copied into a new list before it is handed to the songs
                    // fragment.
                    val playLists = ArrayList(MusicPlayer.playList!!)
                    // The lookup uses "PlayListSongs", the tag PublicPlayList also uses for this
                    // fragment type.
                    var fragment = activity.supportFragmentManager?.findFragmentByTag("PlayListSongs") as? PlayListSongsFragment
                    if (fragment == null)
                        fragment = PlayListSongsFragment.newInstance(MusicPlayer.playListName, playLists)
                    // A songs fragment that is already visible is refreshed in place through
                    // onResponse. Otherwise a new instance is loaded under the same tag.
                    if (fragment.isVisible)
                        fragment.onResponse(playLists)
                    else loadFragment(PlayListSongsFragment.newInstance(MusicPlayer.playListName
                            ?: "", playLists, false), "PlayListSongs")
                } catch (ex: Exception) {
                    Log.e("error", ":${ex}")
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The icon reflects isPlaying at resume time, because play or pause events may have fired
        // while the fragment was not resumed.
        view!!.findViewById<ImageButton>(R.id.playPauseIcon).setImageResource(if (MusicPlayer.isPlaying) R.drawable.ic_pause else R.drawable.ic_play)
        MusicPlayer.currentAudio?.let { audio ->
            view!!.findViewById<TextView>(R.id.songName).text = audio.song ?: ""
            view!!.findViewById<CircleImageView>(R.id.thumbIcon).loadUrl(audio.thumbnail, R.drawable.ic_player_disc)
        }
        // INVISIBLE rather than GONE keeps the button's space, so the song name does not shift
        // between radio and playlist modes.
        view!!.findViewById<ImageButton>(R.id.playListIcon).visibility =
            if (PlayerType.RADIO == MusicPlayer.playerType) View.INVISIBLE else View.VISIBLE
    }

    /**
     * position is not used; the details come from MusicPlayer.currentAudio. A null thumbnail
     * becomes "", and unlike onResume, no placeholder drawable is passed.
     */
    override fun onPreparing(position: Int) {
        val audio = MusicPlayer.currentAudio
        view!!.findViewById<TextView>(R.id.songName).text = audio?.song ?: ""
        view!!.findViewById<CircleImageView>(R.id.thumbIcon).loadUrl(audio?.thumbnail
                ?: "")
    }

    override fun onPlaying() {
        view!!.findViewById<ImageButton>(R.id.playPauseIcon).setImageResource(R.drawable.ic_pause)
    }

    override fun onPaused() {
        view!!.findViewById<ImageButton>(R.id.playPauseIcon).setImageResource(R.drawable.ic_play)
    }

    /**
     * This is handled like onPlaying: the icon switches to pause, and audioName and duration go
     * unused.
     */
    override fun onPreparedAudio(audioName: String?, duration: Long) {
        view!!.findViewById<ImageButton>(R.id.playPauseIcon).setImageResource(R.drawable.ic_pause)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Callbacks read view with !!, so staying registered past this point would let a later
        // player event throw.
        MusicPlayer.unregisterServicePlayerListener(this)
    }
}
