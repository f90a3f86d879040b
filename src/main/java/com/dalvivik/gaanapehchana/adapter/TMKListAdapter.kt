/*
 * Lists games in a paged RecyclerView, with text search over their themes and an optional loading
 * row at the end. It keeps two lists: games holds everything loaded, and filterGames holds what is
 * shown. The filter rebuilds filterGames from games, while addAll and clear change both lists. The
 * footer is a placeholder game added only to filterGames, so it never appears in search results,
 * and getItemViewType gives it the loader layout. removeLoadingFooter only checks the last row, so
 * the footer has to be removed before addAll appends new games after it.
 */
package com.dalvivik.gaanapehchana.adapter

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView

import com.dalvivik.gaanapehchana.R
import com.dalvivik.gaanapehchana.models.response.TMKGame
import com.dalvivik.gaanapehchana.utility.ITEM
import com.dalvivik.gaanapehchana.utility.LOADING
import com.dalvivik.gaanapehchana.utility.inflate
import com.dalvivik.gaanapehchana.utility.loadUrl

class TMKListAdapter(private val games: MutableList<TMKGame>,
                     val listener: (TMKGame) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), Filterable {

    /**
     * Rows currently displayed. It starts as a copy of games and holds the same game objects.
     */
    private var filterGames = mutableListOf<TMKGame>()

    init {
        filterGames.addAll(games)
    }

    override fun getFilter(): FilterAdapter {
        return FilterAdapter()
    }

    override fun getItemCount(): Int {
        return filterGames.size
    }

    override fun getItemViewType(position: Int): Int {
        // A gameid of "-1" marks the loading footer, which gets view type LOADING and the loader
        // layout.
        return if (filterGames[position].gameid != "-1") {
            ITEM
        } else {
            LOADING
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            LOADING -> LoadingVH(parent.inflate(R.layout.item_loader_adapter))
            else -> ContentVH(parent.inflate(R.layout.item_tmk_game))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Loading rows have no data to bind.
        if (holder is ContentVH) {
            holder.bindView(filterGames[position])
        }
    }

    fun addAll(updatedGames: List<TMKGame>) {
        games.addAll(updatedGames)
        filterGames.addAll(updatedGames)
        notifyDataSetChanged()
    }

    fun updateGameScore(gameId: String, score: Int) {
        // Only the first shown game with this id is updated. Because both lists share the game
        // objects, the new score also reaches games. A game that the current search hides is not
        // updated.
        filterGames.firstOrNull { it.gameid == gameId }?.let {
            it.my_score = score.toString()
        }
        notifyDataSetChanged()
    }

    fun clear() {
        games.clear()
        filterGames.clear()
        notifyDataSetChanged()
    }

    fun addLoadingFooter() {
        filterGames.add(TMKGame().apply {
            this.gameid = "-1"
        })

        // Only the new last row is announced, so existing rows are not rebound.
        notifyItemInserted(filterGames.size - 1)
    }

    fun removeLoadingFooter() {
        // Does nothing on an empty list, or when the last row is a real game.
        if (filterGames.size <= 0) return
        val position: Int = filterGames.size - 1

        val item = filterGames[position]
        if (item.gameid == "-1") {
            filterGames.removeAt(position)
            notifyItemRemoved(position)
        }
    }

    inner class ContentVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bindView(game: TMKGame) {
            itemView.findViewById<TextView>(R.id.title).let {
                it.text = game.theme
            }

            //Change Game Category Icon
            itemView.findViewById<ImageView>(R.id.categoryIcon).apply {
                loadUrl(game.thumbnail)
            }

            val myScore = game.my_score

            // A null, blank or "--" score hides the label. INVISIBLE is used, so the label keeps
            // its space in the layout.
            if (myScore.isNullOrBlank() || game.my_score == "--") {
                itemView.findViewById<TextView>(R.id.myScore).apply {
                    visibility = View.INVISIBLE
                }
            } else {
                val myScoreText = "My Score: ${game.my_score}"
                itemView.findViewById<TextView>(R.id.myScore).apply {
                    visibility = View.VISIBLE
                    text = myScoreText
                }
            }

            // The listener is set again on each bind so that a recycled holder reports the game it
            // currently shows.
            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    listener.invoke(game)
                }
            })
        }
    }

    inner class FilterAdapter : Filter() {
        override fun performFiltering(constraint: CharSequence?): FilterResults {
            // Matching is a case-insensitive substring test. An empty constraint matches every
            // theme, so it brings back all loaded games.
            val search = constraint.toString().toLowerCase()
            val filteredList = games.filter {
                it.theme.toLowerCase().contains(search)
            }

            val filteredResults = FilterResults()
            filteredResults.values = filteredList
            filteredResults.count = filteredList.size
            return filteredResults
        }

        override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
            // Results replace the shown rows wholesale, which also drops any loading footer. A
            // null result, or one that is not a mutable list, leaves the rows unchanged.
            filterGames = results?.values as? MutableList<TMKGame> ?: return
            notifyDataSetChanged()
        }
    }

    inner class LoadingVH(itemView: View) : RecyclerView.ViewHolder(itemView)
}
