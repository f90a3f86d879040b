/*
 * Lists search-result songs, one row each with a thumbnail, the song name, the movie and the first
 * singer. It reuses the playlist-song row layout and hides the favourite and more-info icons. Rows
 * come from the list passed to the constructor; addAll replaces its contents and clear empties it,
 * and both redraw every row. A tap hands listener the row position together with the whole backing
 * list.
 */
package com.dalvivik.gaanapehchana.adapter

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.dalvivik.gaanapehchana.R
import com.dalvivik.gaanapehchana.models.response.PlayList
import com.dalvivik.gaanapehchana.utility.inflate
import com.dalvivik.gaanapehchana.utility.loadRoundedImage

class RadioSearchAdapter(val playLists: ArrayList<PlayList>, val listener: (Int, ArrayList<PlayList>) -> Unit)
    : RecyclerView.Adapter<RadioSearchAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(parent.inflate(R.layout.item_play_list_songs_adapter))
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
                // adapterPosition is read at click time, so a recycled holder reports its current
                // row. The live playLists instance is passed, not a copy.
                listener(adapterPosition, playLists)
            }
            // INVISIBLE, unlike GONE, keeps the icons' space in the shared layout, so the text
            // keeps its position.
            itemView.findViewById<ImageView>(R.id.favouriteIcon).visibility = View.INVISIBLE
            itemView.findViewById<ImageView>(R.id.moreInfoIcon).visibility = View.INVISIBLE
        }

        fun bindView(item: PlayList) {

            itemView.findViewById<ImageView>(R.id.thumbIcon).loadRoundedImage(item.thumbnail)
            itemView.findViewById<TextView>(R.id.name).text = item.song
            itemView.findViewById<TextView>(R.id.movie).text = item.movieName
            itemView.findViewById<TextView>(R.id.singer).text = item.singer1
        }
    }

    fun addAll(list: List<PlayList>) {
        // Refills the same list instance that listener receives on taps.
        playLists.clear()
        playLists.addAll(list)
        notifyDataSetChanged()
    }

    fun clear() {
        playLists.clear()
        notifyDataSetChanged()
    }
}
