/*
 * A RecyclerView adapter that lists songs with thumbnail, title, movie and singer, plus a heart
 * icon that is filled when the song is already in a playlist. A row tap goes to listener, and the
 * more-info icon goes to moreClick. Tapping the heart checks for a song id, an activity and a
 * network connection, then opens AddToPlayListDialog. The chosen playlist is published on RxBus as
 * a PlayListEvent. updateItem lets the owner fill the heart once an add succeeds. The backing
 * ArrayList is the caller's own, so addAll, removeSong and clear change it in place.
 */
package com.dalvivik.gaanapehchana.adapter

import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.dalvivik.gaanapehchana.R
import com.dalvivik.gaanapehchana.fragments.dialogs.AddToPlayListDialog
import com.dalvivik.gaanapehchana.models.event.PlayListEvent
import com.dalvivik.gaanapehchana.models.response.PlayList
import com.dalvivik.gaanapehchana.rx.RxBus
import com.dalvivik.gaanapehchana.utility.inflate
import com.dalvivik.gaanapehchana.utility.isNetworkAvailable
import com.dalvivik.gaanapehchana.utility.loadRoundedImage
import com.dalvivik.gaanapehchana.utility.showToast

class PlayListSongsAdapter(private val activity: FragmentActivity?,private val playLists: ArrayList<PlayList>,
                           private val listener: (position: Int,list:ArrayList<PlayList>) -> Unit,
                           private val moreClick:(item:PlayList,position:Int)->Unit
                          ) : RecyclerView.Adapter<PlayListSongsAdapter.ViewHolder>() {

    /**
     * Ids in this set are drawn with a filled heart even when the item's inMyPlaylist flag is
     * false.
     */
    private var addedSongs = hashSetOf<String?>()

    override fun getItemCount(): Int {
        return playLists.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = parent.inflate(R.layout.item_play_list_songs_adapter)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindView(playLists[position])
    }

    fun addAll(list: List<PlayList>) {
        playLists.clear()
        playLists.addAll(list)
        notifyDataSetChanged()
    }

    /**
     * A null or blank id, or an id matching no row, changes nothing. If id "s7" is at index 2,
     * only row 2 is flagged and rebound, and its heart turns filled. Only the first matching row
     * is updated.
     */
    fun updateItem(songId: String?) {
        if (!songId.isNullOrBlank()) {
            try {
                val i = playLists.indexOfFirst {
                    return@indexOfFirst it.id == songId
                }
                if (i == -1)
                    return
                playLists[i].inMyPlaylist = true
                notifyItemChanged(i)
            } catch (e: Exception) {

            }
        }


    }

    /**
     * position must be a valid index, or removeAt throws. notifyItemRemoved animates just that row
     * instead of rebinding the whole list.
     */
    fun removeSong(position: Int) {
        playLists.removeAt(position)
        notifyItemRemoved(position)
    }

    fun clear() {
        playLists.clear()
        notifyDataSetChanged()
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        init {
            // The position is read at click time, so it reflects rows removed since binding.
            itemView.setOnClickListener {
                listener(adapterPosition, playLists)
            }

        }
        fun bindView(item: PlayList) {
            itemView.findViewById<ImageView>(R.id.thumbIcon).loadRoundedImage(item.thumbnail)
            itemView.findViewById<TextView>(R.id.name).text = item.song
            itemView.findViewById<TextView>(R.id.movie).text = item.movieName
            itemView.findViewById<TextView>(R.id.singer).text = item.singer1
            // Every branch sets the icon, so a reused holder never keeps the previous row's heart.
            if (item.inMyPlaylist) {
                itemView.findViewById<ImageView>(R.id.favouriteIcon).setImageResource(R.drawable.ic_favorite_black_24dp)
            } else if (addedSongs.contains(item.id)) {
                itemView.findViewById<ImageView>(R.id.favouriteIcon).setImageResource(R.drawable.ic_favorite_black_24dp)
            } else {
                itemView.findViewById<ImageView>(R.id.favouriteIcon).setImageResource(R.drawable.ic_favorite_border_black_24dp)
            }

            // The checks run in order: missing id, missing activity, no network. Each failing
            // check stops the click before the dialog opens.
            itemView.findViewById<ImageView>(R.id.favouriteIcon).setOnClickListener {
                val songId = item.id
                if (songId.isNullOrBlank()) {
                    activity?.showToast(R.string.something_wrong_error)
                    return@setOnClickListener
                }
                // Returning here lets activity be used as non-null in the lines below.
                activity ?: return@setOnClickListener
                if (!activity.isNetworkAvailable()) {
                    activity.showToast(R.string.connection_error)
                    return@setOnClickListener
                }
                // The chosen playlist's id is published on RxBus with this row's songId, so
                // subscribers learn which row's song was added.
                val fragment = AddToPlayListDialog.newInstance(songId) { _, playListId ->
                    RxBus.publish(PlayListEvent(playListId, songId))

                }
                fragment.show(activity.supportFragmentManager, "dialog")

            }
            // The bound item is passed together with the live position, which removeSong can then
            // use.
            itemView.findViewById<ImageView>(R.id.moreInfoIcon).setOnClickListener {
                moreClick(item,adapterPosition)
            }
        }

    }
}
