/*
 * Shows a popup of five difficulty level views and lets the user toggle which levels are selected,
 * saving each change to Realm. The caller builds it, calls setData with the stored preferences to
 * bind the views and count the selections, then calls showPopup under an anchor view. After that,
 * clicks go to onDifficultyClicks. selectedDiffCount follows the views' state and stops the last
 * selected level from being cleared, and each accepted toggle schedules UpdatePreferenceJob.
 */
package com.dalvivik.gaanapehchana.utility

import android.content.Context
import android.graphics.Color
import android.support.v4.content.ContextCompat
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast
import com.dalvivik.gaanapehchana.R
import com.dalvivik.gaanapehchana.models.Preference
import com.dalvivik.gaanapehchana.services.jobs.UpdatePreferenceJob
import io.realm.Realm
import io.realm.RealmResults

/**
 * Popup that lets the user toggle the selected difficulty levels.
 */
class DifficultyPopupUtils(val context: Context, val parent:ViewGroup, val realm: Realm): PopupWindow(context) {
    /**
     * Filled by setData in Sa, Re, Ga, Ma, Pa order, so index i of this list pairs with
     * diffList[i].
     */
    private val views=ArrayList<TextView>()
    /**
     * Starts at 0, is raised by setData for each selected entry, and then moves by one on each
     * accepted click.
     */
    private var selectedDiffCount=0
    private var selectedDiffBg= R.drawable.rect_gradient_radius_20dp_bbg

    init {
        contentView= parent.inflate(R.layout.view_difficulty_level_popup)
        width=ViewGroup.LayoutParams.WRAP_CONTENT
        height=ViewGroup.LayoutParams.WRAP_CONTENT
        isOutsideTouchable=true
        setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.rect_white_with_shadow_corners_20dp))
    }

    /**
     * Only views drawn after this call use the new drawable, so it must come before setData to
     * change how the initially selected levels look.
     */
    fun setSelectedDiffBg(drawableId:Int){
        selectedDiffBg=drawableId
    }

    fun showPopup(view:View){
        isFocusable=true
        val location= IntArray(2)
        view.getLocationOnScreen(location)
        // The popup opens at the anchor's screen x and 10dp below its bottom edge; an anchor at
        // y=400 with height 120 gives y=550 if dp2px(10) returns 30.
        showAtLocation(contentView,Gravity.NO_GRAVITY,
            location[0],
            location[1]+dp2px(10)+view.measuredHeight);
    }

    fun setData(diffList:RealmResults<Preference>){
        views.add(contentView.findViewById(R.id.saLevel))
        views.add(contentView.findViewById(R.id.reLevel))
        views.add(contentView.findViewById(R.id.gaLevel))
        views.add(contentView.findViewById(R.id.maLevel))
        views.add(contentView.findViewById(R.id.paLevel))

        val viewCount=views.size
        // Each view is matched to the preference at the same index, so diffList must be in the
        // same level order as the views.
        for(i in 0 until viewCount){
            // A null entry is drawn as unselected and does not add to the count.
            if(diffList[i]!=null && diffList[i]!!.isSelected) {
                views[i].setBackgroundResource(selectedDiffBg)
                views[i].setTextColor(Color.WHITE)
                selectedDiffCount+=1
            } else {
                views[i].setBackgroundResource(R.drawable.rect_transparent_with_black_boder_20dp)
                views[i].setTextColor(Color.BLACK)
            }
            views[i].setOnClickListener {
                // The lambda captures i and reads diffList[i] again when the click happens, not
                // when the listener is set.
                onDifficultyClicks(it,diffList[i])
            }
        }
    }


    private fun onDifficultyClicks(view: View?, difficulty: Preference?){
        val textView=view as TextView
        // A null or unselected preference takes the select branch below.
        if(difficulty!=null && difficulty.isSelected) {
            // At least one difficulty must stay selected
            if(selectedDiffCount==1){
                Toast.makeText(context, R.string.pls_select_one_difficulty,Toast.LENGTH_LONG).show()
                return
            }
            // Realm objects can only be changed inside a write transaction, so the flag change is
            // wrapped in begin and commit.
            realm.beginTransaction()
            difficulty.isSelected=false
            realm.commitTransaction()
            textView.setBackgroundResource(R.drawable.rect_transparent_with_black_boder_20dp)
            textView.setTextColor(Color.BLACK)
            selectedDiffCount-=1
        } else {
            realm.beginTransaction()
            difficulty?.isSelected=true
            realm.commitTransaction()
            textView.setBackgroundResource(selectedDiffBg)
            textView.setTextColor(Color.WHITE)
            selectedDiffCount+=1
        }
        // This is reached after either toggle, but not after the early return that blocks clearing
        // the last selection.
        UpdatePreferenceJob.schedulePreferenceTask(context)
    }
}
