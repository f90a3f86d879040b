/*
 * A horizontal RecyclerView adapter that shows each PlayList entry as a tile a third of the screen
 * wide, with a rounded thumbnail and the song name. Tapping a tile's thumbnail calls songClick
 * with the tile's current position and the whole backing list. The adapter uses the caller's
 * ArrayList itself, so addAll and clear also empty that list.
 */
package com.dalvivik.gaanapehchana.adapter

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.dalvivik.gaanapehchana.R
import com.dalvivik.gaanapehchana.models.response.PlayList
import com.dalvivik.gaanapehchana.utility.getDeviceWidth
import com.dalvivik.gaanapehchana.utility.inflate
import com.dalvivik.gaanapehchana.utility.loadRoundedImage

class PlayListAdapter(private val playLists: ArrayList<PlayList>,
                      private val songClick:(position:Int,list:ArrayList<PlayList>)->Unit )
    : RecyclerView.Adapter<PlayListAdapter.ViewHolder>() {

    var playListName = ""

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = parent.inflate(R.layout.item_play_list_adapter)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return playLists.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bindView(playLists[position])
    }

    fun addAll(list: List<PlayList>) {
        // Clearing first makes addAll a full replacement rather than an append.
        playLists.clear()
        playLists.addAll(list)
        notifyDataSetChanged()
    }

    fun clear() {
        playLists.clear()
        notifyDataSetChanged()
    }

    inner class ViewHolder(itemView:View):RecyclerView.ViewHolder(itemView){
        init {
           // Set once per holder because holders are reused; a 1080 px wide screen gives 360 px
           // tiles, three across.
           itemView.layoutParams.width = getDeviceWidth()/3
            itemView.findViewById<ImageView>(R.id.thumbIcon).setOnClickListener {
                songClick(adapterPosition,playLists)
            }
        }
        fun bindView(item:PlayList){
            itemView.findViewById<ImageView>(R.id.thumbIcon).loadRoundedImage(item.thumbnail)
            itemView.findViewById<TextView>(R.id.songName).text = item.song
        }
    }
}
