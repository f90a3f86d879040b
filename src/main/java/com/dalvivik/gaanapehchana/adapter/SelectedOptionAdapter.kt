/*
 * Shows a RecyclerView list of answered song options. Each row has a score, song details, a right
 * or wrong mark, a favourite button and a play control. Only one row is tied to playback at a
 * time: a play click stores that row's position, asks the PlayerListener to play, and redraws the
 * list. After that, outside calls to setPlayerState and setProgress refresh only that row through
 * notifyItemChanged(currentPosition). Playback state and the set of playlist songs live in the
 * adapter, not in the holders, so every bind rebuilds a recycled view from them.
 */
package com.dalvivik.gaanapehchana.adapter

import android.graphics.Color
import android.graphics.PorterDuff
import android.support.v4.app.FragmentActivity
import android.support.v4.content.ContextCompat
import android.support.v4.graphics.drawable.DrawableCompat
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup

import com.dalvivik.gaanapehchana.R
import com.dalvivik.gaanapehchana.enums.PlayerState
import com.dalvivik.gaanapehchana.fragments.dialogs.AddToPlayListDialog
import com.dalvivik.gaanapehchana.fragments.dialogs.SongInfoDialog
import com.dalvivik.gaanapehchana.interfaces.PlayerListener
import com.dalvivik.gaanapehchana.models.RightOptionDetails
import com.dalvivik.gaanapehchana.models.SongsProgress
import com.dalvivik.gaanapehchana.utility.dp2px
import com.dalvivik.gaanapehchana.utility.inflate
import com.dalvivik.gaanapehchana.utility.isNetworkAvailable
import com.dalvivik.gaanapehchana.utility.levelColors
import com.dalvivik.gaanapehchana.utility.loadUrl
import com.dalvivik.gaanapehchana.utility.showToast
import kotlinx.android.synthetic.main.item_selected_option_adapter.view.*

class SelectedOptionAdapter(
    private val context: FragmentActivity,
    private val optionList: List<RightOptionDetails>,
    private val songListener: PlayerListener,
    private val gameColor: Int
) : RecyclerView.Adapter<SelectedOptionAdapter.ViewHolder>() {
    // The value -1 means no row is playing. The play click checks it to decide whether the
    // previous song must be stopped first.
    private var currentPosition = -1
    // Starts at 0 of 100, so the row shows an empty bar and the percentage step has a non-zero
    // duration before the first real update.
    private var progress = SongsProgress(0, 100)
    // Always written first, even when the change check below drops the redraw.
    private var playerState = PlayerState.INIT
    private var lastPlayerState = PlayerState.INIT
    // Song ids added in this session. A bind looks them up so the favourite tint survives
    // scrolling.
    private var playListSongs = HashSet<String>()

    override fun getItemCount(): Int {
        return optionList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(parent.inflate(R.layout.item_selected_option_adapter))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindView(position)
    }

    // Called during playback to redraw only the row that is playing.
    fun setProgress(progress: SongsProgress) {
        this.progress = progress
        notifyItemChanged(currentPosition)
    }

    // Repeats of the last state are dropped so the row is not rebound each time. The play click
    // sets playerState directly without touching lastPlayerState, so the next state sent from
    // outside still differs and triggers a redraw.
    fun setPlayerState(state: PlayerState) {
        playerState = state
        if (lastPlayerState == playerState) return
        lastPlayerState = playerState
        notifyItemChanged(currentPosition)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bindView(position: Int) {
            val details = optionList[position]
            val option = optionList[position].playList
            itemView.clipScore.text = details.score.toString()
            itemView.songName.text = option.song
            itemView.songSinger.text = option.singer1
            itemView.songMovie.text = option.movieName
            val level = "Level ${details.level}"
            itemView.songLevel.text = level
            // The level is lower-cased to find its colour string in levelColors, so "Easy" looks
            // up "easy".
            itemView.songLevel.setTextColor(Color.parseColor(levelColors[details.level.toLowerCase()]))
            itemView.songThumbnail.loadUrl(option.thumbnail)
            itemView.scoreInfo.setColorFilter(gameColor, PorterDuff.Mode.SRC_IN)

            // A right answer shows the score icon (jewels for a bonus, otherwise a star) and a
            // green check. A wrong answer hides the icon but keeps its space, and shows a
            // red-orange cross.
            if (details.isRightOption) {
                itemView.scoreIcon.visibility = View.VISIBLE
                itemView.scoreIcon.setImageResource(if (details.isBonus) R.drawable.ic_jewels else R.drawable.ic_star_24dp)
                itemView.fabIsCorrect.setImageResource(R.drawable.ic_check_24dp)
                DrawableCompat.setTint(itemView.fabIsCorrect.drawable, ContextCompat.getColor(context, R.color.green))
            } else {
                itemView.scoreIcon.visibility = View.INVISIBLE
                itemView.fabIsCorrect.setImageResource(R.drawable.ic_close_black_24dp)
                DrawableCompat.setTint(itemView.fabIsCorrect.drawable, ContextCompat.getColor(context, R.color.redOrange))
            }

            if (playListSongs.contains(option.id)) {
                itemView.fabFavorite.setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN)
            } else {
                itemView.fabFavorite.setColorFilter(Color.parseColor("#B2B2B2"), PorterDuff.Mode.SRC_IN)
            }
            itemView.fabFavorite.setOnClickListener {
                val songId = option.id
                when {
                    // A missing id is checked before connectivity, so the error toast takes
                    // priority over the network toast.
                    songId.isNullOrBlank() -> context.showToast(R.string.something_wrong_error)
                    !context.isNetworkAvailable() -> context.showToast(R.string.connection_error)
                    else -> AddToPlayListDialog.newInstance(songId) { _, _ ->
                        playListSongs.add(songId)
                        itemView.fabFavorite.setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN)
                    }.show(context.supportFragmentManager, "dialog")
                }
            }
            itemView.scoreInfo.setOnClickListener { SongInfoDialog.newInstance(option).show(context.supportFragmentManager, "dialog") }

            itemView.pauseIcon.setOnClickListener { songListener.onSongsPause() }
            itemView.playIcon.setOnClickListener {
                // Tapping the play icon of the row already playing pauses it rather than starting
                // it again.
                if (currentPosition == adapterPosition) {
                    songListener.onSongsPause()
                } else {
                    // Stops the song from the earlier row before switching to this one.
                    if (currentPosition != -1) songListener.onSongsStop()
                    currentPosition = adapterPosition
                    songListener.onSongsPlay(option.mp3File!!)
                    playerState = PlayerState.PREPARING
                    // Redraws every row, so the row that was playing goes back to its play icon,
                    // not only the row that was tapped.
                    notifyDataSetChanged()
                }
            }
            if (currentPosition == position) {
                when (playerState) {
                    PlayerState.PREPARING -> {
                        val progressBar = itemView.progressbar
                        // Each view property is changed only when it differs, so repeated binds do
                        // not reset the progress bar.
                        if (!progressBar.isIndeterminate) progressBar.isIndeterminate = true
                        itemView.playIcon.visibility = View.GONE
                        itemView.progressView.visibility = View.VISIBLE
                        // The thumbnail is inset by 5dp while the progress view is shown. Every
                        // other branch sets the inset back to 0.
                        itemView.songThumbnail.setPadding(dp2px(5), dp2px(5), dp2px(5), dp2px(5))
                    }
                    PlayerState.START -> {
                        val progressBar = itemView.progressbar
                        if (progressBar.isIndeterminate) progressBar.isIndeterminate = false
                        if (itemView.progressView.visibility != View.VISIBLE) itemView.progressView.visibility = View.VISIBLE
                        if (itemView.playIcon.visibility == View.VISIBLE) itemView.playIcon.visibility = View.GONE
                        if (progress.duration > 0) {
                            // Gives a whole percentage. For example, a progress of 30 in a
                            // duration of 120 gives 30*100/120 = 25.
                            val totalProgress = ((progress.progress * 100) / progress.duration)
                            progressBar.setProgress(totalProgress.toFloat())
                        }
                        itemView.songThumbnail.setPadding(dp2px(5), dp2px(5), dp2px(5), dp2px(5))
                    }
                    else -> {
                        // Every state other than PREPARING and START falls back to showing the
                        // play icon.
                        if (itemView.progressView.visibility == View.VISIBLE) itemView.progressView.visibility = View.GONE
                        if (itemView.playIcon.visibility != View.VISIBLE) itemView.playIcon.visibility = View.VISIBLE
                        itemView.songThumbnail.setPadding(0, 0, 0, 0)
                    }
                }
            } else {
                // Other rows are fully reset, because a recycled holder may still look like the
                // row that was playing.
                itemView.playIcon.visibility = View.VISIBLE
                itemView.progressView.visibility = View.GONE
                itemView.progressbar.setProgress(0f)
                itemView.songThumbnail.setPadding(0, 0, 0, 0)
            }
        }
    }
}
