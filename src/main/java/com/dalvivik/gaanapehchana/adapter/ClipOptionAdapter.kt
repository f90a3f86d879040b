/*
 * Shows a round's answer options in a list and reports the first tapped option as right or wrong.
 * Each row's click handler checks and clears the adapter-wide isClickEnable flag, so the first tap
 * in any row locks every row. That tap recolours the row at once, and the callback fires 500 ms
 * later. updateGameList starts the next round by swapping in new options and unlocking taps.
 */
package com.dalvivik.gaanapehchana.adapter

import android.os.Handler
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import com.dalvivik.gaanapehchana.R
import com.dalvivik.gaanapehchana.models.common_response.ClipOptions
import com.dalvivik.gaanapehchana.utility.inflate
import kotlinx.android.synthetic.main.item_game_options.view.*

class ClipOptionAdapter(private val options:MutableList<ClipOptions>,private val listener: (Boolean, ClipOptions) -> Unit):
        RecyclerView.Adapter<ClipOptionAdapter.ViewHolder>() {

    // An option counts as correct when its clipCorrectOption equals this value, ignoring case, so
    // both "c" and "C" match.
    private val correctAnswer = "c"
    // only the first tap per round is accepted
    private var isClickEnable = true


    // Replaces the backing list in place, so the caller's list object passed to the constructor
    // changes too.
    fun updateGameList(list:List<ClipOptions>){
        this.options.clear()
        this.options.addAll(list)
        // Re-enables taps here, because after the first tap the flag stays false until the next
        // round.
        isClickEnable = true
        notifyDataSetChanged()
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(parent.inflate(R.layout.item_game_options))
    }

    override fun getItemCount(): Int {
            return options.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindView(options[position])
    }

    inner class ViewHolder(itemView: View):RecyclerView.ViewHolder(itemView){

        /**
         * Created without a Looper, so it posts to the looper of the thread that builds the
         * holder.
         */
        private val handler = Handler()
        private val delayTime:Long = 500

        fun bindView(option:ClipOptions){
            itemView.answer.text = option.clipOptionDesc
            // Resets the default background, because a recycled row may still show a right or
            // wrong colour from the last round.
            itemView.answer.setBackgroundResource(R.drawable.ic_game_option_bg)
            itemView.setOnClickListener {
                if (!isClickEnable)return@setOnClickListener
                isClickEnable = false
                if (option.clipCorrectOption.equals(correctAnswer,true)){
                    itemView.answer.setBackgroundResource(R.drawable.ic_right_ans_bg)
                    sendResultBack(true,option)
                }
                else{
                    itemView.answer.setBackgroundResource(R.drawable.ic_wrong_ans_bg)
                    sendResultBack(false,option)
                }
            }
        }


        /**
         * Delays the callback so the recoloured answer stays visible before the listener runs.
         */
        private fun sendResultBack(result:Boolean, answer:ClipOptions):Boolean{
            return handler.postDelayed(Runnable {
                listener(result,answer)
            },delayTime)
        }

    }

}
