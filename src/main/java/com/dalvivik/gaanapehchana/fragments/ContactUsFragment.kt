/*
 * Shows a contact form. It pre-fills name and email from the session user, checks the four fields
 * in order, and needs a network connection before it sends anything. ContactUsPresenter is given
 * this fragment as its CommonView, and the result comes back through onResponse or onError, with
 * showProgress and hideProgress switching the submit button. The fragment keeps its own
 * disposable, which is cleared when the view is destroyed.
 */
package com.dalvivik.gaanapehchana.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.dalvivik.gaanapehchana.R
import com.dalvivik.gaanapehchana.interfaces.CommonView
import com.dalvivik.gaanapehchana.models.response.BaseResponse
import com.dalvivik.gaanapehchana.presenter.ContactUsPresenter
import com.dalvivik.gaanapehchana.utility.ErrorUtils
import com.dalvivik.gaanapehchana.utility.ValidationUtils
import com.dalvivik.gaanapehchana.utility.hideKeyboard
import com.dalvivik.gaanapehchana.utility.isNetworkAvailable
import com.dalvivik.gaanapehchana.utility.showToast
import io.reactivex.disposables.CompositeDisposable
import kotlinx.android.synthetic.main.fragment_contact_us.view.*

class ContactUsFragment : BaseFragment(),CommonView{

    // Built when the fragment is constructed, with this fragment passed in as the view it reports
    // to.
    private val presenter = ContactUsPresenter(this)
    // Kept apart from baseDisposable so that it can be cleared in onDestroyView rather than
    // onDestroy.
    private val disposable = CompositeDisposable()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_contact_us, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without a user, or with a null field, the box starts empty so the user can type it in.
        this.view!!.userName.setText(user?.fullName ?: "")
        this.view!!.userEmail.setText(user?.email ?: "")
        this.view!!.backIcon.setOnClickListener {
            onGoBack()
        }
        this.view!!.submit.setOnClickListener {
            submitData()
        }
        // A touch on the background hides the keyboard. Returning false leaves the event
        // unconsumed, so normal handling still runs, and ACTION_UP calls performClick for
        // accessibility.
        this.view!!.rootContainer.setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    hideKeyboard(activity)
                }
                MotionEvent.ACTION_UP -> {
                    v.performClick()
                }
            }
            return@setOnTouchListener false
        }
    }

    private fun submitData() {
        val name = view!!.userName.text.toString()
        val email = view!!.userEmail.text.toString()
        val subject = view!!.subject.text.toString()
        val message = view!!.message.text.toString()

        // Only the first failing check sets an error. For example, with a blank name and a bad
        // email, only the name field is flagged until it is filled.
        when{
            name.isBlank() -> {
                view!!.userName.error = getString(R.string.pls_enter_your_name)
                return
            }
            !ValidationUtils.isValidEmail(email) -> {
                view!!.userEmail.error = getString(R.string.pls_enter_valid_email)
                return
            }
            subject.isBlank() -> {
                view!!.subject.error = getString(R.string.pls_enter_your_subject)
                return
            }
            message.isBlank() -> {
                view!!.message.error = getString(R.string.pls_enter_your_msg)
                return
            }
        }
        // If the fragment is detached, activity is null and nothing is sent or shown.
        activity?.run {
            if (isNetworkAvailable()) {
                disposable.add(presenter.submitComments(name, email, subject, message))
            } else {
                showToast(R.string.connection_error)
            }
        }
    }

    // The server message is shown, or an empty toast if it is null. Only subject and message are
    // cleared, so name and email stay for the next message.
    override fun onResponse(response: BaseResponse) {
        activity?.run {
            showToast(response.message ?: "",Toast.LENGTH_LONG)
        }
        view!!.subject.setText("")
        view!!.message.setText("")
    }

    override fun onError(throwable: Throwable) {
        // If no message can be parsed from the error, the generic something_wrong_error text is
        // shown instead.
        val response = ErrorUtils.parseErrorResponse(throwable)
        activity?.run {
            showToast(response?.message ?: getString(R.string.something_wrong_error),Toast.LENGTH_LONG)
        }
    }

    override fun showProgress() {
        // Hiding the button while a request runs means it cannot be pressed again until
        // hideProgress brings it back.
        view!!.submit.visibility = View.GONE
        view!!.progressBar.visibility = View.VISIBLE
    }

    override fun hideProgress() {
        view!!.submit.visibility = View.VISIBLE
        view!!.progressBar.visibility = View.GONE
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // A reply that comes after the view is gone has nothing to clear.
        disposable.clear()
    }

}
