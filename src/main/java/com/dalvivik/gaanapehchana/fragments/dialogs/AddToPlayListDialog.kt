/*
 * Shows a dialog listing the signed-in user's playlists so that one song can be added to one of
 * them. newInstance puts the song id into the arguments and keeps the callback in a field.
 * onViewCreated sets up the list, the close and create buttons, and requests the playlists; each
 * request's Disposable is collected in one CompositeDisposable. RadioPresenter answers through the
 * RadioView methods: a playlist response fills the adapter, while an add response fires the
 * callback, shows a toast and refetches. A row tap must record the playlist id and name before the
 * add request, because the add response reads them.
 */
package com.dalvivik.gaanapehchana.fragments.dialogs

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast
import com.dalvivik.gaanapehchana.R
import com.dalvivik.gaanapehchana.adapter.MyPlayListAdapter
import com.dalvivik.gaanapehchana.interfaces.RadioView
import com.dalvivik.gaanapehchana.models.response.BaseResponse
import com.dalvivik.gaanapehchana.models.response.PublicPlaylist
import com.dalvivik.gaanapehchana.presenter.RadioPresenter
import com.dalvivik.gaanapehchana.utility.SessionManager
import com.dalvivik.gaanapehchana.utility.getDeviceHeight
import com.dalvivik.gaanapehchana.utility.getDeviceWidth
import com.dalvivik.gaanapehchana.utility.showToast
import com.dalvivik.gaanapehchana.widget.GradientTextView
import io.reactivex.disposables.CompositeDisposable
import java.util.ArrayList

class AddToPlayListDialog : DialogFragment(), RadioView {

    private var songId: String? = null
    /**
     * Receives this dialog as its RadioView, so results come back via showProgress, hideProgress
     * and the onResponse overloads.
     */
    private val presenter = RadioPresenter(this)
    /**
     * Starts with no rows; taps are routed to onClickPlayList.
     */
    private val adapter = MyPlayListAdapter(arrayListOf(), this::onClickPlayList, null)
    private var playListId: String? = null
    private val disposable = CompositeDisposable()
    private var selPLName = ""
    /**
     * Resolved on first use, in onViewCreated, when the activity is attached; a null id is passed
     * to the presenter unchanged.
     */
    private val userId: String? by lazy {
        SessionManager.getUser(activity)?.user_id
    }

    /**
     * Held only in this field, not in the arguments bundle.
     */
    private var listener: ((message: String?, playListId: String?) -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Theme 0 keeps the default dialog theme while removing the title area.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0)
        songId = arguments?.getString(SONGS_ID)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_add_to_play_list_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupRecyclerView()
        this.view!!.findViewById<ImageView>(R.id.closeIcon).setOnClickListener {
            dismiss()
        }
        this.view!!.findViewById<GradientTextView>(R.id.createPlaylist).setOnClickListener {
            CreatePlayListDialog.newInstance {
                // clear disposes the earlier request but, unlike dispose, leaves the container
                // usable for the refetch.
                disposable.clear()
                disposable.add(presenter.getMyPlayList(userId))
            }.show(activity?.supportFragmentManager, "dialog")
        }
        disposable.add(presenter.getMyPlayList(userId))
    }

    override fun onResume() {
        super.onResume()
        dialog?.window?.let {
            val width = getDeviceWidth()
            val height = getDeviceHeight()
            // Example: a 1080x1920 screen gives an 864x1344 dialog; done in onResume because the
            // dialog window exists by then.
            it.setLayout((width * 0.8).toInt(), (height * 0.7).toInt())
        }
        // Transparent window so only the layout's own background shows.
        dialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
    }

    private fun setupRecyclerView() {
        view!!.findViewById<RecyclerView>(R.id.rvMyPlaylist).layoutManager =
            LinearLayoutManager(activity)
        view!!.findViewById<RecyclerView>(R.id.rvMyPlaylist).adapter = adapter
        view!!.findViewById<RecyclerView>(R.id.rvMyPlaylist).addItemDecoration(
            DividerItemDecoration(activity, DividerItemDecoration.VERTICAL)
        )
    }

    override fun showProgress() {
        view!!.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE
    }

    override fun hideProgress() {
        view!!.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
    }

    override fun onResponse(response: ArrayList<PublicPlaylist>) {
        hideProgress()
        adapter.addAll(response)
    }

    override fun onResponse(response: BaseResponse) {
        hideProgress()
        // playListId and selPLName come from the most recent row tap.
        listener?.invoke(response.message, playListId)
        activity?.showToast("Song has been added to $selPLName.", Toast.LENGTH_LONG)
        // Disposes every held request, including the finished add, before fetching the playlists
        // again.
        disposable.clear()
        disposable.add(presenter.getMyPlayList(userId))
    }

    private fun onClickPlayList(playList: PublicPlaylist) {
        playListId = playList.id
        selPLName = playList.radioName
        // Nothing is cleared first, so each tap adds another pending request.
        disposable.add(presenter.addToPlayList(songId, playListId))
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposes every request subscription still held.
        disposable.clear()
    }

    companion object {

        private const val SONGS_ID = "songs_id"

        /**
         * A null listener is allowed; onResponse invokes it with a safe call.
         */
        fun newInstance(songsId: String, listener: ((message: String?, playListId: String?) -> Unit)?) =
            AddToPlayListDialog().apply {
                arguments = Bundle().apply {
                    putString(SONGS_ID, songsId)
                }
                this.listener = listener
            }
    }
}
