/*
 * Shows one score in a fixed-size board tile and switches it to a right or wrong result look. All
 * three constructors inflate the same layout. setScore calls reset before it writes the text, so a
 * tile left in a result state goes back to the yellow circle. changeView hides the plain
 * background icon and recolours the score for the answer.
 */
package com.dalvivik.gaanapehchana.widget

import android.content.Context
import android.graphics.Color
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout

import com.dalvivik.gaanapehchana.R
import com.dalvivik.gaanapehchana.utility.dp2px
import kotlinx.android.synthetic.main.view_for_tmk_game_board.view.*

class TMKGameBoardView: FrameLayout {

    constructor(context: Context): super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context,attrs){
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) :
            super(context, attrs, defStyle){
        init(context)
    }

    private fun init(context: Context){
        val contentView = LayoutInflater.from(context).inflate(R.layout.view_for_tmk_game_board,this,false)
        // The child is sized to a fixed 36dp square here, whatever size the layout XML gives it.
        addView(contentView,dp2px(36), dp2px(36))
    }

    fun setScore(score: String?){
        reset()
        // Null, empty or whitespace-only scores show "0".
        clipScore.text = if(!score.isNullOrBlank()) score else "0"
    }

    fun changeView(isRightAns: Boolean){
        bgIcon.visibility = View.GONE
        scoreBgIcon.visibility = View.VISIBLE


        if(isRightAns) {
            scoreBgIcon.setImageResource(R.color.green)
            clipScore.setBackgroundColor(ContextCompat.getColor(context, R.color.green))
        }else{
            scoreBgIcon.setImageResource(R.color.redOrange)
            clipScore.setBackgroundColor(ContextCompat.getColor(context, R.color.redOrange))
            // Only a wrong answer replaces the text, so a right answer keeps the score visible.
            clipScore.text = "X"
            clipScore.setTextColor(Color.WHITE)
        }
    }

    fun reset(){
        bgIcon.visibility = View.VISIBLE
        scoreBgIcon.visibility = View.GONE
        clipScore.background = ContextCompat.getDrawable(context, R.drawable.circle_yellow)
        // reset leaves the text alone, so an "X" stays until setScore writes new text.
        clipScore.setTextColor(ContextCompat.getColor(context, R.color.tmk_bg_end_color))
    }
}
