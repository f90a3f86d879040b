/*
 * Lists playlists with their name, a song count and a tint that shows privacy. Tapping a row
 * passes the playlist to listener. When deleteListener is given, the row's more icon passes the
 * playlist id to it. When it is null, that icon is hidden. addAll swaps the whole list and
 * refreshes the view.
 */
package com.dalvivik.gaanapehchana.adapter

import android.graphics.PorterDuff
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import com.dalvivik.gaanapehchana.R
import com.dalvivik.gaanapehchana.models.response.PublicPlaylist
import com.dalvivik.gaanapehchana.utility.inflate
import kotlinx.android.synthetic.main.item_my_play_list_adapter.view.*

class MyPlayListAdapter(private val playLists:ArrayList<PublicPlaylist>,private val listener: (playlist:PublicPlaylist) ->Unit, private val deleteListener:((String)->Unit)?)
    :RecyclerView.Adapter<MyPlayListAdapter.ViewHolder>(){



    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(parent.inflate(R.layout.item_my_play_list_adapter))
    }

    override fun getItemCount(): Int {
        return playLists.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val playList = playLists[position]
        val totalSongsText = "Total songs: ${playList.totalSongs}"
        holder.itemView.playListName.text = playList.radioName
        holder.itemView.totalSongs.text = totalSongsText

        // Privacy "1" tints the icon redOrange; every other value, null included, tints it green.
        holder.itemView.playListType.setColorFilter(ContextCompat.getColor(holder.itemView.context,if (playList.privacy == "1")
            R.color.redOrange else R.color.green), PorterDuff.Mode.SRC_IN)
        holder.itemView.setOnClickListener {
            listener(playList)
        }
        // The adapter keeps the same deleteListener for its whole life, so every row gets the same
        // choice. Hiding the icon without ever showing it again is consistent across recycled
        // rows.
        if (deleteListener == null) holder.itemView.moreIcon.visibility = View.GONE
        else holder.itemView.moreIcon.setOnClickListener {
            deleteListener.invoke(playList.id)
        }
    }


    // Clears before adding, so despite its name this replaces the contents rather than appending.
    fun addAll(list:List<PublicPlaylist>){
        playLists.clear()
        playLists.addAll(list)
        notifyDataSetChanged()
    }

    // Holds no view references; onBindViewHolder finds each child through itemView.
    class ViewHolder(itemView:View) : RecyclerView.ViewHolder(itemView)

}
