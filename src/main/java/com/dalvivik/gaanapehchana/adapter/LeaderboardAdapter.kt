/*
 * Shows leaderboard rows from a list that it shares with the caller, and gives the tapped row's
 * model to the listener. Rows whose userId equals the one passed in get inverted colours. add and
 * addAll append to the list and send insert notifications. getAll returns the same list object the
 * adapter displays. Changes made through that reference therefore send no notification.
 */
package com.dalvivik.gaanapehchana.adapter

import android.graphics.Color
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import com.dalvivik.gaanapehchana.R
import com.dalvivik.gaanapehchana.firebasehelper.model.LeaderboardModel
import com.dalvivik.gaanapehchana.utility.inflate
import com.dalvivik.gaanapehchana.utility.loadUrl
import kotlinx.android.synthetic.main.item_leaderboard_adapter.view.*

class LeaderboardAdapter(private val userId: String, private val list:ArrayList<LeaderboardModel>, private val listener: (LeaderboardModel) -> Unit):RecyclerView.Adapter<LeaderboardAdapter.ViewHolder>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(parent.inflate(R.layout.item_leaderboard_adapter))
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindView(list[position])
    }

    inner class ViewHolder(itemView: View):RecyclerView.ViewHolder(itemView) {

        fun bindView(leaderboardModel: LeaderboardModel){
            val gameInfo = leaderboardModel.gameInfo

            // A missing gameInfo shows rank "0", an empty name and score "0" instead of failing.
            itemView.rank.text = "${gameInfo?.rank ?: "0"}"
            itemView.name.text = gameInfo?.name ?: ""
            itemView.score.text = "${gameInfo?.totalScore ?: "0"}"
            itemView.profileIcon.loadUrl(gameInfo?.profileIcon)

            itemView.setOnClickListener {
                // Reads the model at adapterPosition when the tap happens, not the one bound here,
                // so the row's current position decides the item.
                listener(list[adapterPosition])
            }

            // highlight the current user's row
            if (userId == leaderboardModel.userId){
                itemView.setBackgroundColor(Color.BLACK)

                itemView.rank.setTextColor(Color.WHITE)
                itemView.name.setTextColor(Color.WHITE)
                itemView.score.setTextColor(Color.WHITE)
            }
            else{

                // Both branches set every colour, because a recycled row may still carry the
                // highlight from another user.
                itemView.setBackgroundColor(Color.TRANSPARENT)
                itemView.rank.setTextColor(Color.BLACK)

                itemView.name.setTextColor(Color.BLACK)
                itemView.score.setTextColor(Color.BLACK)
            }

        }

    }

    fun getAll():ArrayList<LeaderboardModel>{
        return list
    }


    // Calls add for each item, so N items produce N insert notifications rather than one range
    // notification.
    fun addAll(dataList:ArrayList<LeaderboardModel>){
        for (model in dataList){
            add(model)
        }
    }

    fun add(model:LeaderboardModel) {
        list.add(model)
        // The new item is always last, so its index is size - 1, e.g. 5 after adding to a list of
        // 4.
        notifyItemInserted(list.size - 1)
    }

}
