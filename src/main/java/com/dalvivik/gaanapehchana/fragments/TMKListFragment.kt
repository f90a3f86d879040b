/*
 * Shows a two-column grid of games that loads page by page from a presenter, with a horizontal
 * category strip above it and a toolbar search that filters the loaded items. It also shows the
 * user's total score, read from a Firebase node on each resume. onViewCreated builds the lists,
 * toolbar and search click listener, then asks for page 1. The presenter answers through the
 * TMKGameView callbacks. currentPage, totalPages and isLoading are shared by the scroll listener,
 * those callbacks and the category switch, so a next page is asked for only when no request is
 * pending and the last known page has not been reached.
 */
package com.dalvivik.gaanapehchana.fragments

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import com.dalvivik.gaanapehchana.R
import com.dalvivik.gaanapehchana.adapter.TMKCategoriesAdapter
import com.dalvivik.gaanapehchana.adapter.TMKListAdapter
import com.dalvivik.gaanapehchana.firebasehelper.FirebaseNodeRef
import com.dalvivik.gaanapehchana.firebasehelper.model.GameInfo
import com.dalvivik.gaanapehchana.helper.GridItemDecoration
import com.dalvivik.gaanapehchana.helper.SpaceItemDecoration
import com.dalvivik.gaanapehchana.interfaces.TMKGameView
import com.dalvivik.gaanapehchana.models.response.TMKGame
import com.dalvivik.gaanapehchana.models.response.TMKListResponse
import com.dalvivik.gaanapehchana.presenter.TMKPresenter
import com.dalvivik.gaanapehchana.utility.ITEM
import com.dalvivik.gaanapehchana.utility.LOADING
import com.dalvivik.gaanapehchana.utility.dp2px
import com.dalvivik.gaanapehchana.utility.loadCircleImage
import com.dalvivik.gaanapehchana.utility.EventUtils
import com.dalvivik.gaanapehchana.utility.SearchViewUtils
import com.dalvivik.gaanapehchana.view.TMKInfoActivity
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import kotlinx.android.synthetic.main.fragment_tmklist.*

class TMKListFragment : BaseFragment(), TMKGameView{

    // Starts with an empty list, and each item tap goes to onGameSelect.
    private val  adapter = TMKListAdapter(ArrayList(),::onGameSelect)
    private val  presenter = TMKPresenter(this)
    // Page size sent with every request.
    private val limit = 10;
    // Stays 0 until the first non-empty successful response. While it is 0, the scroll check 1 >=
    // 0 stops paging.
    private var totalPages = 0;
    // Stops the scroll listener from asking for the same next page twice. It is set when a page is
    // requested and cleared by onResponse and onError.
    private var isLoading = false;
    // How many positions short of the end the last visible item may be before the next page is
    // fetched.
    private val threshold = 2;
    private var currentPage = 1;
    private var categorySlug = ""
    // Kept so that pages loaded later are filtered by the same query.
    private var searchQuery = ""
    private var searchUtils: SearchViewUtils? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_tmklist, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupRecyclerView()
        setupToolbar()
        setListener()
        // First load: page 1 with an empty category slug.
        getData(currentPage, categorySlug)
    }

    override fun onResume(){
        super.onResume()
        userName.text = user?.fullName
        profilePic.loadCircleImage(user?.pic)
        user?.user_id?.let { userId ->
            val dbRef = FirebaseNodeRef.getLifetimeMasterRef(userId)
            // Keeps the node synced, then reads it once per resume. A missing snapshot or
            // totalScore shows "0".
            dbRef.keepSynced(true);
            dbRef.addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot?) {
                    dataSnapshot?.getValue(GameInfo::class.java).let { gameInfo ->
                        scoreView?.text = gameInfo?.totalScore?.toString() ?: "0"
                    }
                }

                // A cancelled read leaves the score text as it was.
                override fun onCancelled(databaseError: DatabaseError?) {}
            })
        }
    }


    /**
     * To setup the recycler view
     *      -> Add On Scroll Listener
     */
    private fun setupRecyclerView(){
        categoryRecyclerView.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        // Choosing a category restarts paging through updateCategorySlug.
        categoryRecyclerView.adapter = TMKCategoriesAdapter(presenter.getGameCategories()){updateCategorySlug(it)}
        categoryRecyclerView.setHasFixedSize(true);
        categoryRecyclerView.addItemDecoration(SpaceItemDecoration(dp2px(10)))

        //Main List
        val manager = GridLayoutManager(activity, 2)
        recyclerView.layoutManager = manager
        recyclerView.adapter = adapter
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(GridItemDecoration(dp2px(10),2))
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Example: with totalPages 3 and currentPage 3, no further page is requested.
                if (currentPage >= totalPages) return;
                val totalItemCount = manager.itemCount
                val lastVisibleItem = manager.findLastVisibleItemPosition()
                // Example: with 20 items and last visible position 18, 20 <= 18 + 2 holds, so page
                // 2 is fetched.
                if (!isLoading && totalItemCount <= lastVisibleItem + threshold) {
                    currentPage++;
                    getData(currentPage, categorySlug)
                    isLoading = true;
                }
            }
        })
        // Columns per position, used by the grid's layout.
        manager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup(){
            override fun getSpanSize(position: Int): Int {
                // The loading footer fills both grid columns and an item takes one, giving two
                // items per row.
                return when(adapter.getItemViewType(position)){
                    LOADING -> 2
                    ITEM -> 1
                    else -> -1
                }
            }
        }
    }

    /**
     * To update the search
     */
    fun setupToolbar() {
        // Created once and reused. Without an attached activity the whole toolbar setup is
        // skipped.
        if (searchUtils == null) {
            val activity = activity ?: return
            searchUtils = SearchViewUtils(activity, ::onMenuItemExpand)
        }
        searchToolbar.inflateMenu(R.menu.menu_search)
        // function to use the search view
        searchUtils?.setSearchToolbar(searchToolbar)
        // Each query change goes to onQuerySearch, which stores and applies it.
        searchUtils?.searchListener = ::onQuerySearch
    }

    /**
     * To set the listener
     */
    fun setListener(){
        searchView.setOnClickListener {
            // Uses a circular reveal where the platform supports it and plain visibility
            // otherwise. The search item is then expanded, and the click is logged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                searchUtils?.circleReveal(searchToolbar, 1, true, true)
            } else {
                searchToolbar?.setVisibility(View.VISIBLE)
            }
            searchUtils?.itemSearch?.expandActionView()
            EventUtils.logClickEvent("TMK_Search_button")
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        inflater?.inflate(R.menu.menu_tmk_list, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Same opening as the search view click, but without the event log.
            R.id.action_search -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    searchUtils?.circleReveal(searchToolbar, 1, true, true)
                } else {
                    searchToolbar?.setVisibility(View.VISIBLE)
                }
                searchUtils?.itemSearch?.expandActionView()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun onMenuItemExpand(isExpand: Boolean) {
        // Hides the main toolbar while the search is expanded.
        toolbar.visibility = if (isExpand) View.GONE else View.VISIBLE
    }

    override fun showProgress() {
        // An empty list shows the full-screen progress bar. Later pages show a loading footer in
        // the grid instead.
        if(adapter.itemCount <= 0){
            progressBar?.visibility = View.VISIBLE
        }else{
            adapter.addLoadingFooter()
        }
    }

    override fun hideProgress() {
        // Hides both indicators, whichever one showSpinner used.
        progressBar?.visibility = View.GONE
        adapter.removeLoadingFooter()
    }

    override fun onResponse(response: TMKListResponse) {
        hideProgress()
        // An error code or an empty games list leaves the items and totalPages unchanged, but
        // isLoading is still cleared below.
        if(response.error == 0){
            if( (response.games?.size ?: 0) > 0){
                totalPages = response.pagination?.lastPageNo ?:0
                adapter.addAll(response.games!!)
                // Filters the grown list again with the stored query.
                adapter.filter.filter(searchQuery)
            }
        }
        this.isLoading = false;
    }

    // A failed next page rolls currentPage back so the same page can be asked for again.
    override fun onError(throwable: Throwable) {
        super.onError(throwable)
        hideProgress()
        // A failed next page is asked for again on the next scroll.
        if (isLoading) currentPage--
        isLoading = false
    }

    override fun onNetworkError() {
        // Shows the connection error only when nothing has loaded yet.
        if(adapter.itemCount <= 0){
            connectionError.visibility = View.VISIBLE
        }
    }

    private fun getData(page:Int, categorySlug:String = ""){
        // Clears the earlier request before adding the new one.
        baseDisposable.clear()
        // Without a user, an empty user id is sent.
        baseDisposable.add(presenter.getGameList(user?.user_id ?: "", page,limit, categorySlug))
    }

    /**
     * To navigate to TMKInfoActivity on game select
     * @param[game] clicked object
     */
    private fun onGameSelect(game: TMKGame){
        activity?.let { activity ->
            val intent = Intent()
            intent.apply {
                putExtra("gameId", game.gameid)
                putExtra("theme", game.theme)
                putExtra("previousScore", game.my_score)
                setClass(activity, TMKInfoActivity::class.java)
            }
            // Started on the host activity with request code -1.
            activity.startActivityForResult(intent, -1)
        }
    }

    /**
     * @param[categorySlug] slug of the category
     * To update the list whenever user select differrent category
     */
    private fun updateCategorySlug(categorySlug:String){
        // Resets paging for the new slug. Example: on page 4, choosing a category empties the grid
        // and fetches page 1. totalPages 0 blocks scrolling until that response arrives.
        this.categorySlug = categorySlug
        currentPage = 1
        totalPages = 0
        adapter.clear()
        getData(currentPage, categorySlug)
    }

    /**
     * @param[query] used to search main list
     */
    private fun onQuerySearch(query: String) {
        searchQuery = query
        // Filters only the items already loaded. Later pages get the same filter in onResponse.
        adapter.filter.filter(query);
    }

    /**
     * @param[gameId] id of the game
     * @param[score] latest score
     * To update the latest game score
     */
    fun updateGameScore(gameId:String,score:Int){
        // Only the shown adapter's copy of the game changes; nothing is reloaded.
        adapter.updateGameScore(gameId, score)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clears pending requests when the view is destroyed.
        baseDisposable.clear()
    }
}
