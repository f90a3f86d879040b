/*
 * Lists song channels page by page from the radio presenter and opens a channel's playlist or the
 * player when tapped. The presenter answers through the RadioView callbacks showProgress,
 * onResponse, hideProgress and onNetworkError. currentPage, lastPage, isPageLoading and totalPages
 * are paging state that those callbacks and the scroll listener both read and write. The inflated
 * view is cached, so coming back from a pushed fragment reuses the filled list instead of fetching
 * page 1 again.
 */
package com.dalvivik.gaanapehchana.fragments.mymusic

import android.os.Bundle
import android.support.v4.view.ViewCompat
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.dalvivik.gaanapehchana.R
import com.dalvivik.gaanapehchana.adapter.RadioAllSongsAdapter
import com.dalvivik.gaanapehchana.fragments.BaseFragment
import com.dalvivik.gaanapehchana.helper.PaginationScrollListener
import com.dalvivik.gaanapehchana.interfaces.RadioView
import com.dalvivik.gaanapehchana.models.event.PlayListEvent
import com.dalvivik.gaanapehchana.models.response.Channel
import com.dalvivik.gaanapehchana.models.response.ChannelsResponse
import com.dalvivik.gaanapehchana.models.response.PlayList
import com.dalvivik.gaanapehchana.presenter.RadioPresenter
import com.dalvivik.gaanapehchana.rx.RxBus
import com.dalvivik.gaanapehchana.utility.EventUtils
import com.dalvivik.gaanapehchana.utility.isNetworkAvailable
import com.dalvivik.gaanapehchana.utility.showToast
import io.reactivex.disposables.CompositeDisposable
import kotlinx.android.synthetic.main.fragment_all_songs.*

class AllSongsFragment : BaseFragment(), RadioView {

    // Outlives onDestroyView so onCreateView can hand the same view hierarchy back.
    private var currentView: View? = null
    private var currentPage = 1
    private var lastPage = false
    private var isPageLoading = false
    private var totalPages = 0
    private val presenter: RadioPresenter = RadioPresenter(this)
    // Created with the fragment rather than the view, so loaded rows survive view recreation.
    private val adapter = RadioAllSongsAdapter(ArrayList(), ::onMoreClickListener, ::onSongsClickListener)
    // Holds only page requests and is cleared with the view; the bus subscription goes to
    // baseDisposable instead.
    private val disposable: CompositeDisposable = CompositeDisposable()
    // Items asked for per page.
    private val limit = 10

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Each playlist event updates the adapter row matching its playListId and songId.
        baseDisposable.add(RxBus.listen(PlayListEvent::class.java).subscribe {
            adapter.updateItem(it.playListId, it.songId)
        })
    }

    // Inflate the layout for this fragment
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return if (currentView == null) {
            inflater.inflate(R.layout.fragment_all_songs, container, false)
        } else {
            currentView
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Only the first view gets list setup and the page 1 request; later views are the cached
        // one.
        if (currentView == null) {
            currentView = view
            setupCategoryList()
            loadPage()
        } else if (isPageLoading) {
            // The page asked for when the view was left was disposed with it.
            loadPage()
        }
    }

    private fun setupCategoryList() {

        ViewCompat.setNestedScrollingEnabled(categoryList, false)
        val linearLayoutManager = LinearLayoutManager(activity)
        categoryList.layoutManager = linearLayoutManager
        categoryList.adapter = adapter
        categoryList.addOnScrollListener(object : PaginationScrollListener(linearLayoutManager) {
            override fun getTotalPageCount(): Int {
                return totalPages
            }

            override fun isLastPage(): Boolean {
                return lastPage
            }

            override fun isLoading(): Boolean {
                return isPageLoading
            }

            override fun loadMoreItems() {
                // Set before the request so isLoading stops the listener from asking for the same
                // page twice while it waits.
                isPageLoading = true
                currentPage += 1
                loadPage()
            }
        })

    }


    private fun loadPage() {
        disposable.add(presenter.getAllSongs(currentPage, limit))
    }


    override fun showProgress() {
        // The full-screen spinner is used only for page 1; later pages show the adapter's loading
        // footer.
        if (currentPage == 1)
            progressBar?.visibility = View.VISIBLE
        isPageLoading = true
    }

    override fun hideProgress() {

        // A footer is added only after a page with more to come, so only pages after the first
        // have one to remove.
        if (currentPage > 1) {
            adapter.removeLoadingFooter()
        }
        isPageLoading = false
        progressBar?.visibility = View.GONE
    }

    override fun onResponse(response: ChannelsResponse) {
        hideProgress()
        totalPages = response.pagination.last_page
        // Channels whose songs list is null or empty are dropped, so a page can add fewer than
        // limit rows.
        adapter.addAll(response.data.filter {
            !it.songs.isNullOrEmpty()
        })
        // Example: with totalPages 5, pages 1 to 4 end with a footer, and page 5 sets lastPage,
        // which stops further loads.
        if (currentPage < totalPages) {
            adapter.addLoadingFooter()
        } else
            lastPage = true
    }

    override fun onNetworkError() {
        // The failed page is asked for again on the next scroll.
        if (currentPage > 1) currentPage -= 1
        // The full error view appears only when nothing has loaded yet; otherwise a toast leaves
        // the rows already shown visible.
        if (adapter.itemCount <= 0) {
            connectionError?.visibility = View.VISIBLE
        } else
            activity?.showToast(R.string.connection_error)
    }

    private fun onMoreClickListener(channel: Channel) {
        activity?.let { context ->
            if (!isNetworkAvailable(context)) {
                activity?.showToast(R.string.connection_error)
                return
            }
            EventUtils.logGroupClickEvent("Most_selected", "Channel", channel.radio_name)
            loadFragment(PlayListSongsFragment.newInstance(channel.id, channel.radio_name), "PlayListSongs")
        }

    }

    // position is the tapped song's index within list, passed on to the player.
    private fun onSongsClickListener(position: Int, channel: Channel, list: ArrayList<PlayList>) {
        activity?.let { context ->
            if (!isNetworkAvailable(context)) {
                activity?.showToast(R.string.connection_error)
                return
            }
            EventUtils.logGroupClickEvent("Most_selected", "Channel", channel.radio_name)
            loadFragment(PlayerFragment.newInstance(channel.radio_name, channel.id, position, list, false), "PlayerFragment")
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()
        // clear rather than dispose keeps the container usable when the cached view comes back and
        // onViewCreated asks again for an interrupted page.
        disposable.clear()
    }

    companion object {

        /**
         * Use this factory method to create a new instance of
         * this fragment.
         *
         * @return A new instance of fragment AllSongsFragment.
         */
        @JvmStatic
        fun newInstance(): AllSongsFragment {
            return AllSongsFragment()
        }
    }
}
