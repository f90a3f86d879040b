/*
 * Runs a song search screen. Each non-blank query typed into the search view is pushed into a
 * PublishSubject, which is handed with the user's id to the presenter's searchQuery. Results come
 * back through the RadioView callbacks and fill a list adapter. Tapping a song opens the player
 * with the listed songs and the tapped position, and the more-option opens a bottom sheet with
 * song info. The returned subscription is held in a CompositeDisposable and cleared in onDestroy.
 */
package com.dalvivik.gaanapehchana.fragments

import android.os.Bundle
import android.support.design.widget.BottomSheetDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.SearchView
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.dalvivik.gaanapehchana.R
import com.dalvivik.gaanapehchana.adapter.PlayListSongsAdapter
import com.dalvivik.gaanapehchana.fragments.dialogs.SongInfoDialog
import com.dalvivik.gaanapehchana.fragments.mymusic.PlayerFragment
import com.dalvivik.gaanapehchana.helper.DividerItemDecoration
import com.dalvivik.gaanapehchana.interfaces.RadioView
import com.dalvivik.gaanapehchana.models.response.PlayList
import com.dalvivik.gaanapehchana.models.response.RadioSearchResponse
import com.dalvivik.gaanapehchana.presenter.RadioPresenter
import com.dalvivik.gaanapehchana.utility.ErrorUtils
import com.dalvivik.gaanapehchana.utility.SessionManager
import com.dalvivik.gaanapehchana.utility.showToast

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.PublishSubject

import kotlinx.android.synthetic.main.bottomsheet_playlist_option.*
import kotlinx.android.synthetic.main.fragment_radio_search.*

class RadioSearchFragment : BaseFragment(), RadioView, SearchView.OnQueryTextListener {

    private val presenter = RadioPresenter(this)
    private val disposable = CompositeDisposable()
    // Carries each non-blank query to the presenter; a PublishSubject drops values pushed before
    // it is subscribed to in onViewCreated.
    private val querySubject = PublishSubject.create<String>()

    private val adapter : PlayListSongsAdapter by lazy { PlayListSongsAdapter(activity, ArrayList(),this::onSongsClickListener,this::performMoreOption) }
    // Latest text from the field, kept so onResponse can drop results that arrive after the field
    // was cleared.
    private var searchQuery = ""

    override fun showProgress() {

    }

    override fun hideProgress() {

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_radio_search, container,false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setRecycleView()
        setupSearchView()

        backIcon.setOnClickListener { activity?.onBackPressed() }

        //make sure values are present
        SessionManager.getUser(context).user_id?.let {
            // The search stream is wired only when the stored user has a user_id; otherwise typed
            // queries are emitted to nobody.
            disposable.add(presenter.searchQuery(querySubject, it))
        }
    }

    private fun setRecycleView() {

        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = adapter
        recyclerView.addItemDecoration(DividerItemDecoration(context))
    }

    private fun setupSearchView() {

        searchView.setIconifiedByDefault(false)
        searchView.setOnQueryTextListener(this)
        // Expands the field at once so it is ready for typing without tapping the search icon.
        searchView.setIconified(false)
        searchView.setQueryHint(getString(R.string.search_song_movie))

        // The safe cast means the text size is left unchanged if the internal text view is missing
        // or of another type.
        val editText = searchView.findViewById<View>(R.id.search_src_text) as? SearchView.SearchAutoComplete
        editText?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
    }

    override fun onQueryTextSubmit(query: String?): Boolean {
        // Submitting reuses the change path, so a null query is treated as blank and clears the
        // list.
        onQueryTextChange(query ?: "")
        return true
    }

    override fun onQueryTextChange(newText: String): Boolean {
        searchQuery = newText
        // Blank text such as "   " clears the list and emits nothing, so no request is made for
        // it.
        if (newText.isBlank())
            adapter.clear()
        else
            querySubject.onNext(newText)
        return true
    }

    override fun onResponse(response: RadioSearchResponse) {

        hideProgress()
        // A response that returns after the user has emptied the field is ignored rather than
        // filling the cleared list.
        if (searchQuery.isBlank())
            return

        // Results are added only when the response's error code is 0.
        if (response.error==0)
            adapter.addAll(response.data)
    }

    override fun onError(throwable: Throwable) {
        hideProgress()
        val errResponse = ErrorUtils.parseErrorResponse(throwable)
        activity?.let {
            // Falls back to a generic message when the parsed error has no message.
            val message = errResponse?.message ?: getString(R.string.something_wrong_error)
            it.showToast(message)
        }
    }

    private fun onSongsClickListener(position: Int, item: ArrayList<PlayList>) {

        val title = getString(R.string.dalvivik_radio)
        // The player gets the listed songs and the tapped position.
        loadFragment(PlayerFragment.newInstance(title, "", position, item, false), "PlayerFragment")
    }

    private fun performMoreOption(info: PlayList, position: Int) {

        val view = layoutInflater.inflate(R.layout.bottomsheet_playlist_option,null)
        context?.let {
            val bottomSheetDialog = BottomSheetDialog(it)
            bottomSheetDialog.setContentView(view)
            bottomSheetDialog.setCancelable(true)

            bottomSheetDialog.viewInfo.setOnClickListener{SongInfoDialog.newInstance(info).show(childFragmentManager,"dialog"); bottomSheetDialog.dismiss()}
            // The delete option is hidden on this sheet.
            bottomSheetDialog.delete.visibility = View.GONE

            bottomSheetDialog.show()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing disposes the search subscription so no presenter callbacks reach this destroyed
        // fragment.
        disposable.clear()
    }
}
