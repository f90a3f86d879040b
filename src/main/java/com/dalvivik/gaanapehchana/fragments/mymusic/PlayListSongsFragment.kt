/*
 * Shows the songs of one playlist in a list and lets the user open the player at a tapped song or
 * act on a song from a bottom sheet. Arguments set by newInstance are read in onCreate, which also
 * builds the adapter and subscribes to PlayListEvent so that adapter rows refresh by song id.
 * onViewCreated binds the views, then either feeds a bundled song list straight to onResponse or
 * asks RadioPresenter to load the songs for playListId. Deleting from the sheet is offered only
 * when isMyPlayList is true; it calls the presenter and removes the row locally.
 */
package com.dalvivik.gaanapehchana.fragments.mymusic

import android.os.Bundle
import android.support.design.widget.BottomSheetDialog
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.dalvivik.gaanapehchana.R
import com.dalvivik.gaanapehchana.adapter.PlayListSongsAdapter
import com.dalvivik.gaanapehchana.fragments.RadioSearchFragment
import com.dalvivik.gaanapehchana.fragments.dialogs.SongInfoDialog
import com.dalvivik.gaanapehchana.helper.DividerItemDecoration
import com.dalvivik.gaanapehchana.models.event.PlayListEvent
import com.dalvivik.gaanapehchana.models.response.BaseResponse
import com.dalvivik.gaanapehchana.models.response.PlayList
import com.dalvivik.gaanapehchana.presenter.RadioPresenter
import com.dalvivik.gaanapehchana.rx.RxBus
import com.dalvivik.gaanapehchana.utility.EventUtils
import com.dalvivik.gaanapehchana.utility.isNetworkAvailable
import com.dalvivik.gaanapehchana.utility.showToast
import kotlinx.android.synthetic.main.fragment_playlist_songs.*

/**
 * Purpose : to show the songs of a playlist
 */

class PlayListSongsFragment : BaseRadioFragment() {
    // These defaults hold only until onCreate reads the arguments; a missing "isMyPlayList" key
    // becomes false there, not true.
    private var isMyPlayList = true
    private var playListId = ""
    private var playListName = ""
    private val presenter = RadioPresenter(this)
    private lateinit var adapter: PlayListSongsAdapter


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.run {
            isMyPlayList = getBoolean("isMyPlayList", false)
            playListId = getString("playListId") ?: ""
            // Falls back to the app's radio title string when no name was supplied, for example
            // when a caller passes null to the list-based newInstance.
            playListName = getString("playListName") ?: getString(R.string.dalvivik_radio)
        }
        // The adapter starts empty and is filled later by onResponse; the two function references
        // handle a row tap and the row's more-options action.
        adapter = PlayListSongsAdapter(activity, ArrayList(), ::onClickSongs, ::performMoreOption)
        // The subscription goes into baseDisposable together with the base fragment's other
        // subscriptions; each PlayListEvent makes the adapter update the row matching its songId.
        baseDisposable.add(RxBus.listen(PlayListEvent::class.java).subscribe {
            adapter.updateItem(it.songId)
        })
    }


    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_playlist_songs, container, false)


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupSongsList()
        setListener()
        // A "playList" key exists only when the list-based newInstance was used; then the songs
        // are shown without a network request and the progress indicator is hidden here. Otherwise
        // the presenter is asked for the songs of playListId, with a null user id when no user is
        // present.
        if (arguments?.containsKey("playList") == true) {
            val playLists = arguments!!.getParcelableArrayList<PlayList>("playList")
            hideProgress()
            onResponse(playLists)
        } else {
            presenter.getPlayListSongs(playListId, user?.user_id) //else request for list
        }
    }

    private fun setupSongsList() {
        radioTitle.text = playListName
        songsList.layoutManager = LinearLayoutManager(activity)
        songsList.adapter = adapter
        songsList.addItemDecoration(
                DividerItemDecoration(activity, R.drawable.line_divider))
    }

    private fun setListener() {
        backIcon.setOnClickListener { activity?.onBackPressed() }
        searchIcon.setOnClickListener {
            EventUtils.logClickEvent("My_Music_Search")
            loadFragment(RadioSearchFragment(), "RadioSearchFragment")
        }
    }

    override fun onResponse(response: List<PlayList>) {
        // An empty result reveals emptyView and leaves the adapter untouched; a non-empty one is
        // appended to the adapter through addAll.
        if (response.isEmpty())
            emptyView?.visibility = View.VISIBLE
        else
            adapter.addAll(response)
    }

    override fun onResponse(response: BaseResponse) {
    }

    override fun onNetworkError() {
        connectionError?.visibility = View.VISIBLE
    }

    // Without a network connection only a toast is shown. Otherwise the player opens with the
    // tapped position, the full list and this playlist's id, name and ownership flag.
    private fun onClickSongs(position: Int, list: ArrayList<PlayList>) {
        activity?.run {
            if (!isNetworkAvailable(this)) {
                activity?.run { showToast(R.string.connection_error) }
                return
            }
            loadFragment(PlayerFragment.newInstance(playListName, playListId, position, list, isMyPlayList),
                    "PlayerFragment")
        }
    }

    // Builds a cancelable bottom sheet for one song and returns without showing anything when the
    // fragment has no context. "View info" opens SongInfoDialog for the song and closes the sheet.
    private fun performMoreOption(info: PlayList, position: Int) {

        val dialogView: View = layoutInflater.inflate(R.layout.bottomsheet_playlist_option, null)
        val dialog = BottomSheetDialog(context ?: return)
        dialog.setContentView(dialogView)
        dialog.setCancelable(true)
        dialog.findViewById<Button>(R.id.viewInfo)!!.setOnClickListener {
            SongInfoDialog.newInstance(info).show(activity?.supportFragmentManager, "dialog")
            dialog.dismiss()
        }
        // The delete button gets a listener only for the user's own playlists; for other playlists
        // it is hidden. On delete, the removal request is sent, the row at position is dropped
        // from the adapter at once, and emptyView is shown once no rows remain.
        if (isMyPlayList)
            dialogView.findViewById<Button>(R.id.delete)!!.setOnClickListener {
                activity?.let {
                    if (!isNetworkAvailable(it)) {
                        activity?.run { showToast(R.string.connection_error) }
                    } else {
                        presenter.removeSongFromPlayList(info.id, playListId)
                        adapter.removeSong(position)
                        hideProgress()

                        //if the list is empty, show the message
                        if (adapter.itemCount <= 0)
                            emptyView.visibility = View.VISIBLE
                    }
                    dialog.dismiss()
                }
            }
        else dialog.findViewById<Button>(R.id.delete)!!.visibility = View.GONE

        dialog.show()
    }

    companion object {
        @JvmStatic
        fun newInstance(playlistId: String, playListName: String, isMyPlayList: Boolean = false) =
                PlayListSongsFragment().apply {
                    arguments = Bundle().apply {
                        putString("playListId", playlistId)
                        putString("playListName", playListName)
                        putBoolean("isMyPlayList", isMyPlayList)
                    }
                }

        @JvmStatic
        fun newInstance(playListName: String?, playLists: ArrayList<PlayList>, isMyPlayList: Boolean = true) =
                PlayListSongsFragment().apply {
                    arguments = Bundle().apply {
                        putParcelableArrayList("playList", playLists)
                        putString("playListName", playListName)
                        putBoolean("isMyPlayList", isMyPlayList)
                    }
                }
    }

}
