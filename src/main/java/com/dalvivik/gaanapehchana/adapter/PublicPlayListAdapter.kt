/*
 * Shows public playlists in a RecyclerView, one row each with a rounded thumbnail, the playlist
 * name and a song count. The adapter reads straight from the playLists list it was given. addAll
 * replaces the contents of that same list and redraws every row. Each row's click handler is set
 * once, when its holder is created, and looks up the playlist by adapterPosition at click time, so
 * a recycled row reports the playlist it currently shows.
 */
package com.dalvivik.gaanapehchana.adapter

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.dalvivik.gaanapehchana.R
import com.dalvivik.gaanapehchana.models.response.PublicPlaylist
import com.dalvivik.gaanapehchana.utility.inflate
import com.dalvivik.gaanapehchana.utility.loadRoundedImage

class PublicPlayListAdapter(val playLists: ArrayList<PublicPlaylist>, val listener: (PublicPlaylist) -> Unit)
    : RecyclerView.Adapter<PublicPlayListAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(parent.inflate(R.layout.item_public_play_list_adapter))
    }

    override fun getItemCount(): Int {
        return playLists.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = playLists[position]
        holder.bindView(item)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {
            itemView.setOnClickListener {
                // adapterPosition is NO_POSITION (-1) while a row is being removed or laid out;
                // getOrNull(-1) returns null, so such a tap is ignored.
                playLists.getOrNull(adapterPosition)?.let { listener(it) }
            }
        }

        fun bindView(item: PublicPlaylist) {

            val total = "Total songs:${item.totalSongs}"

            itemView.findViewById<ImageView>(R.id.thumbIcon).loadRoundedImage(item.thumbnail)
            itemView.findViewById<TextView>(R.id.listTitle).text = item.radioName
            itemView.findViewById<TextView>(R.id.totalSongs).text = total
        }
    }

    /**
     * Clears and refills the same list instance passed to the constructor, so any other holder of
     * that list sees the new contents.
     */
    fun addAll(list: List<PublicPlaylist>) {
        playLists.clear()
        playLists.addAll(list)
        notifyDataSetChanged()
    }
}
