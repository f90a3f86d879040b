/*
 * Shows categories as a single-choice list of text chips where at most one is highlighted at a
 * time. A click in the holder toggles selectedPosition and reports the chosen category slug, or an
 * empty string when the choice is cleared, to the listener. A full rebind then restyles every row
 * from selectedPosition.
 */
package com.dalvivik.gaanapehchana.adapter

import android.graphics.Color
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.dalvivik.gaanapehchana.R
import com.dalvivik.gaanapehchana.models.response.TMKGameCategory
import com.dalvivik.gaanapehchana.utility.inflate

class TMKCategoriesAdapter(private val categories: List<TMKGameCategory>,
                           private val listener: (String) -> Unit) : RecyclerView.Adapter<TMKCategoriesAdapter.ViewHolder>() {


    /**
     * Index of the highlighted row. At -1 no row index can match, so every row is drawn
     * unselected.
     */
    var selectedPosition = -1

    override fun getItemCount(): Int {
        return categories.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TMKCategoriesAdapter.ViewHolder {
        return ViewHolder(parent.inflate(R.layout.item_tmk_category_adapter))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Rows whose root view is not a TextView are left unbound and unstyled.
        if (holder.itemView is TextView) {
            val item = categories[position]
            (holder.itemView as TextView).text = item.categoryName

            if (selectedPosition == position) {
                (holder.itemView as TextView).setTextColor(Color.WHITE)
                holder.itemView.setBackgroundResource(R.drawable.rect_gradient_radius_20dp_tmk)
            } else {
                (holder.itemView as TextView).setTextColor(Color.BLACK)
                holder.itemView.setBackgroundResource(R.drawable.rect_transparent_with_black_boder_20dp)
            }
        }

    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {
            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Tapping the selected row clears the choice. With row 2 selected, a tap on
                    // row 2 sets -1 and sends an empty string, while a tap on row 3 sets 3 and
                    // sends row 3's slug.
                    if (selectedPosition == adapterPosition) {
                        selectedPosition = -1
                        listener("")
                    } else {
                        selectedPosition = adapterPosition
                        listener(categories[selectedPosition].categorySlug)
                    }

                    // A full refresh is needed because both the old and the new highlighted rows
                    // must be rebound.
                    notifyDataSetChanged()
                }
            })
        }
    }
}
