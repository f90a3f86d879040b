/*
 * Bottom sheet that shows details of a PlayList received as a Parcelable argument under
 * "playList". onCreate reads that argument into info. onViewCreated fills the text fields, using
 * empty strings for missing values, and widens the grid when the singer text is long. It also
 * hides the comment section when there is no comment, and sets the rating bar. Without that
 * argument, info stays null, the fields show empty text and the rating is 0.
 */
package com.dalvivik.gaanapehchana.fragments.dialogs

import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.design.widget.BottomSheetDialogFragment
import android.support.v7.widget.GridLayout
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import com.dalvivik.gaanapehchana.R
import com.dalvivik.gaanapehchana.models.response.PlayList
import com.dalvivik.gaanapehchana.utility.getDeviceWidth
import com.dalvivik.gaanapehchana.utility.textWidth

class SongInfoDialog : BottomSheetDialogFragment() {
    /**
     * This is null when there are no arguments or the key is absent; every read below uses safe
     * calls for that reason.
     */
    private var info: PlayList? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // The key must match the one newInstance writes.
            info = it.getParcelable("playList")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_song_info_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.singer).text = info?.singer1 ?: ""
        requireView().findViewById<TextView>(R.id.year).text = info?.year ?: ""
        requireView().findViewById<TextView>(R.id.movie).text = info?.movieName ?: ""
        requireView().findViewById<TextView>(R.id.composer).text = info?.composer1 ?: ""
        requireView().findViewById<TextView>(R.id.lyricist).text = info?.lyricist ?: ""

        // A singer text wider than half the screen gets a stretched grid column
        if(requireView().findViewById<TextView>(R.id.singer).textWidth > getDeviceWidth()/2){
            // For example, on a 1080 px device the threshold is 540 px, so a singer text measuring
            // 600 px triggers this. The grid then gets the parent's width.
            requireView()
                    .findViewById<GridLayout>(R.id.gridLayout).layoutParams = ConstraintLayout.LayoutParams(ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

            // A width of 0 with FILL gravity lets the singer cell take its size from the grid
            // instead of from its own text width.
            requireView().findViewById<TextView>(R.id.singer).layoutParams =
                    GridLayout.LayoutParams(ViewGroup.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT))
                    .apply {
                        setGravity(Gravity.FILL)
                    }
        }

        // TextUtils.isEmpty is true for both null and "", so a missing info or comment hides the
        // icon, the label and the text together.
        if(TextUtils.isEmpty(info?.comments1)){
            requireView().findViewById<ImageView>(R.id.didYouNoIcon1).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.labelDidYouNo).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.didYouNo).visibility = View.GONE
        }else{
            requireView().findViewById<TextView>(R.id.didYouNo).text = info?.comments1
        }

        // ratingAvg is text. Null becomes "0.0" and so 0, "3.5" gives 3.5, and unparsable text
        // such as "n/a" falls back to 0F.
        requireView().findViewById<RatingBar>(R.id.gpRating).rating =  (info?.ratingAvg ?: "0.0").toFloatOrNull() ?: 0F
    }

    companion object {
        @JvmStatic
        fun newInstance(info: PlayList): SongInfoDialog{
            // Passing the PlayList through arguments rather than a field means onCreate can read
            // it again when the fragment is recreated.
            return SongInfoDialog().apply {
                arguments = Bundle().apply {
                    putParcelable("playList", info)
                }
            }
        }
    }
}
