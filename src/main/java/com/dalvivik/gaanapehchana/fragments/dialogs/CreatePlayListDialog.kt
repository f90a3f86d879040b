/*
 * Collects a title and a privacy choice and asks RadioPresenter to create a playlist for the
 * signed-in user. The create click checks the title and the network before it sends anything, and
 * registers the request's disposable in RxDisposable, which onDestroy clears. As the RadioView,
 * the fragment swaps the create button for a progress bar and back. onResponse shows the server
 * message, passes the response to the caller's listener and closes the dialog.
 */
package com.dalvivik.gaanapehchana.fragments.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.RadioButton
import com.dalvivik.gaanapehchana.R
import com.dalvivik.gaanapehchana.interfaces.RadioView
import com.dalvivik.gaanapehchana.models.response.BaseResponse
import com.dalvivik.gaanapehchana.presenter.RadioPresenter
import com.dalvivik.gaanapehchana.rx.RxDisposable
import com.dalvivik.gaanapehchana.utility.EventUtils
import com.dalvivik.gaanapehchana.utility.SessionManager
import com.dalvivik.gaanapehchana.utility.isNetworkAvailable
import com.dalvivik.gaanapehchana.utility.showToast
import com.dalvivik.gaanapehchana.widget.GradientTextView

class CreatePlayListDialog : KeyBoardListenerFragment(), RadioView {

    private var listener: ((BaseResponse) -> Unit)? = null
    /**
     * The presenter gets this fragment as its view and reports back through the RadioView methods
     * below.
     */
    private val presenter = RadioPresenter(this)

    companion object {
        @JvmStatic
        fun newInstance(listener: ((BaseResponse) -> Unit)?): CreatePlayListDialog {
            return CreatePlayListDialog().also {
                it.listener = listener
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Logged every time the fragment is created, including when it is recreated.
        EventUtils.logClickEvent("My_Music_playlist_creation")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_create_playlist_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setListener()
    }

    override fun onResume() {
        super.onResume()
        dialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
    }

    private fun setListener() {

        view!!.findViewById<Button>(R.id.cancel).setOnClickListener {
            dismiss()
        }

        view!!.findViewById<GradientTextView>(R.id.createPlaylist).setOnClickListener {
            val editText = view!!.findViewById<EditText>(R.id.title)
            val title = editText.text.toString()
            // isBlank rejects empty and whitespace-only titles such as "   ", but the text is sent
            // untrimmed, so " Rock " goes as typed.
            if (title.isBlank()) {
                activity?.showToast(R.string.enter_valid_title)
                return@setOnClickListener
            }
            // With no activity attached, the click does nothing.
            activity?.let {
                if (!isNetworkAvailable(it)) {
                    activity?.showToast(R.string.connection_error)
                    return@setOnClickListener
                }

                // The request takes an integer flag: 1 for private, 0 otherwise.
                val privateChecked = if (view!!.findViewById<RadioButton>(R.id.radioPrivate).isChecked) 1 else 0
                val user = SessionManager.getUser(it)
                // The disposable goes into RxDisposable, which onDestroy clears.
                RxDisposable.add(presenter.createPlayList(title, privateChecked, user?.user_id))
            }
        }
    }

    override fun showProgress() {
        // INVISIBLE keeps the button's space, so the layout does not shift while the bar shows.
        view!!.findViewById<GradientTextView?>(R.id.createPlaylist)?.visibility = View.INVISIBLE
        view!!.findViewById<ProgressBar?>(R.id.progressBar)?.visibility = View.VISIBLE
    }

    override fun hideProgress() {
        view!!.findViewById<GradientTextView?>(R.id.createPlaylist)?.visibility = View.VISIBLE
        view!!.findViewById<ProgressBar?>(R.id.progressBar)?.visibility = View.GONE
    }

	override fun onResponse(response: BaseResponse) {
        // The order is: restore the button, show the server message, hand the response to the
        // caller, then close.
        hideProgress()
        activity?.showToast(response.message)
		listener?.invoke(response)
        dismiss()
    }

    override fun onDestroy() {
        super.onDestroy()
        RxDisposable.clear()
    }
}
