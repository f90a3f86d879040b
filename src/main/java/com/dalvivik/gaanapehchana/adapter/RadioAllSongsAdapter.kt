/*
 * Shows radio channels as vertical rows, each with a horizontal strip of songs, and supports paged
 * loading with a footer row. Each ContentVH creates one nested PlayListAdapter and refills it on
 * every bind with that channel's songs. A tap on a song reaches songClick through
 * onSongsClickListener, together with the channel that owns it. For paging, a placeholder Channel
 * with an empty id is appended as the last entry while isLoadingAdded is true, and getItemViewType
 * renders that last position as a LOADING row. removeLoadingFooter must run before the next page
 * is appended; otherwise the placeholder stays in the middle of the list.
 */
package com.dalvivik.gaanapehchana.adapter

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dalvivik.gaanapehchana.R
import com.dalvivik.gaanapehchana.models.response.Channel
import com.dalvivik.gaanapehchana.models.response.PlayList
import com.dalvivik.gaanapehchana.utility.ITEM
import com.dalvivik.gaanapehchana.utility.LOADING
import com.dalvivik.gaanapehchana.utility.inflate

class RadioAllSongsAdapter(val channelList: ArrayList<Channel>,
                           val moreClick: (Channel) -> Unit,
                           private val songClick: (Int, Channel, ArrayList<PlayList>) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * True from addLoadingFooter until removeLoadingFooter or clear; only then is the last
     * position treated as the loader.
     */
    private var isLoadingAdded: Boolean = false

    override fun getItemCount(): Int {
        return channelList.size
    }

    private fun getItem(position: Int): Channel? {
        return channelList.getOrNull(position)
    }

    override fun getItemViewType(position: Int): Int {
        // For example, with five entries and the footer added, position 4 gives LOADING and
        // positions 0 to 3 give ITEM.
        return if (position == channelList.size - 1 && isLoadingAdded) {
            LOADING
        } else {
            ITEM
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            ITEM -> {
                ContentVH(parent.inflate(R.layout.item_all_songs_adapter))
            }
            else -> {
                LoadingVH(parent.inflate(R.layout.item_loader_adapter))
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // LoadingVH rows need no binding because the placeholder has nothing to show.
        when (holder) {
            is ContentVH -> {
                val item = channelList[position]
                holder.bindView(item)
            }
        }
    }


    inner class ContentVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * One nested adapter per holder, created once and reused each time the holder is rebound
         * to another channel.
         */
        private val adapter: PlayListAdapter

        init {
            adapter = PlayListAdapter(arrayListOf(), this::onSongsClickListener)
            itemView.findViewById<RecyclerView>(R.id.songsList).apply {
                layoutManager = LinearLayoutManager(itemView.context).apply {
                    orientation = LinearLayoutManager.HORIZONTAL
                }
                // Inside apply, a bare adapter would mean the RecyclerView's own property, so the
                // holder's field is named explicitly.
                adapter = this@ContentVH.adapter
            }

            itemView.findViewById<TextView>(R.id.more).setOnClickListener {
                // getItem returns null for NO_POSITION (-1), so a tap during removal or layout
                // does nothing.
                getItem(adapterPosition)?.let { moreClick(it) }
            }
        }

        fun bindView(channel: Channel) {
            itemView.findViewById<TextView>(R.id.title).text = channel.radio_name
            adapter.playListName = channel.radio_name
            adapter.addAll(channel.songs ?: arrayListOf())
        }


        /**
         * pos is the index inside the nested song strip; the owning channel is looked up at click
         * time by this row's current position.
         */
        private fun onSongsClickListener(pos: Int, list: ArrayList<PlayList>) {
            getItem(adapterPosition)?.let { songClick(pos, it, list) }
        }
    }


    class LoadingVH(view: View) : RecyclerView.ViewHolder(view)

    fun add(channel: Channel) {
        channelList.add(channel)
        /**
         * Only the new position is notified, so existing rows are not rebound.
         */
        notifyItemInserted(channelList.size - 1)
    }

    fun addAll(channels: List<Channel>) {
        // Sends one insertion notification per channel, not one for the whole batch.
        channels.forEach { this.add(it) }
    }

    /**
     * Sets inMyPlaylist on the matching song of the matching channel and rebinds that channel row.
     * Blank ids, an unknown channel or an unknown song leave the data unchanged, and any exception
     * is swallowed.
     */
    fun updateItem(playListId: String?, songId: String?) {
        if (playListId.isNullOrBlank() || songId.isNullOrBlank()) return
        try {
            val pos = channelList.indexOfFirst {
                it.id == playListId
            }
            if (pos == -1) return
            channelList[pos].songs?.find { it.id == songId }?.apply { this.inMyPlaylist = true }
            notifyItemChanged(pos)
        } catch (e: Exception) {
        }
    }

    fun onDestroy() {
    }

    fun addLoadingFooter() {
        isLoadingAdded = true
        // removeLoadingFooter recognises this entry by its empty id.
        add(Channel("", "", 0, arrayListOf()))
    }

    fun removeLoadingFooter() {
        isLoadingAdded = false

        // Removes the last entry only if it has an empty id, so a real channel is never dropped
        // here; the flag is cleared either way.
        val position = channelList.size - 1
        getItem(position)?.let {
            if (it.id == "") {
                channelList.removeAt(position)
                notifyItemRemoved(position)
            }
        }
    }

    private fun remove(channel: Channel?) {
        channel?.let {
            val position = channelList.indexOf(it)
            if (position > -1) {
                channelList.removeAt(position)
                notifyItemRemoved(position)
            }
        }
    }

    fun clear() {
        isLoadingAdded = false
        // Removes entries from the front one at a time, the footer included, and sends a removal
        // notification for each.
        while (itemCount > 0) {
            remove(getItem(0))
        }
    }


}
