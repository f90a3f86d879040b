/*
 * Builds one page per entry in the games_name string array. Each page shows that name and the
 * drawable at the same index in iconArray, loaded through GlideApp. A tap on the icon sends the
 * page position to the listener. The inflated view serves as the page key, so isViewFromObject
 * compares by identity and destroyItem removes that same view.
 */
package com.dalvivik.gaanapehchana.adapter

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.view.View
import android.view.ViewGroup
import com.dalvivik.gaanapehchana.GlideApp
import com.dalvivik.gaanapehchana.R
import com.dalvivik.gaanapehchana.utility.inflate
import kotlinx.android.synthetic.main.item_games_pager_adapter.view.*

class GamesPagerAdapter(val context: Context, val listener: (Int) -> Unit):PagerAdapter() {


    // Indexed by page position alongside gameNames, so its order must match the string array.
    private val iconArray = intArrayOf(R.drawable.home_tmk_icon,
                                       R.drawable.home_bbg_icon,
                                       R.drawable.home_aursunao_icon)

    private  val gameNames = context.resources.getStringArray(R.array.games_name)

    override fun instantiateItem(container: ViewGroup, position: Int): Any {

        val view = container.inflate(R.layout.item_games_pager_adapter)
        view.gameName.text = gameNames[position]
        GlideApp.with(context)
                .load(iconArray[position])
                .centerCrop()
                .into(view.thumbIcon)
        view.thumbIcon.setOnClickListener {
            listener(position)
        }
        // The pager expects instantiateItem to attach the page itself; the returned view is the
        // key given back to destroyItem.
        container.addView(view)
        return view
    }

    override fun getCount(): Int {
        return gameNames.size
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return  view == obj
    }


}
