/*
 * Base for the app's fragments. It lazily caches the session user, keeps a CompositeDisposable
 * that is cleared in onDestroy, and sends navigation to HomeActivity's container.
 */
package com.dalvivik.gaanapehchana.fragments

import com.dalvivik.gaanapehchana.R
import android.support.v4.app.Fragment
import android.view.View
import com.dalvivik.gaanapehchana.models.User
import com.dalvivik.gaanapehchana.utility.SessionManager
import com.dalvivik.gaanapehchana.utility.replaceFragment
import com.dalvivik.gaanapehchana.view.HomeActivity
import io.reactivex.disposables.CompositeDisposable

open class BaseFragment : Fragment() {

    /**
     * On first read this loads the user from SessionManager and keeps it. A null result is not
     * cached, so later reads try again.
     */
    protected var user: User? = null
        get() {
            if (field == null) {
                field = SessionManager.getUser(activity)
            }
            return field
        }
        private set

    /**
     * Subclasses add subscriptions here. It is cleared in onDestroy, not onDestroyView, so these
     * can outlive the view.
     */
    protected val baseDisposable = CompositeDisposable()

    // Support 27.0.2's Fragment has no requireView().
    fun requireView(): View = view ?: throw IllegalStateException("Fragment $this has no view")

    /**
     * Does nothing when the host is not a HomeActivity, which includes a detached fragment whose
     * activity is null.
     */
    protected open fun loadFragment(
        fragment: Fragment,
        tag: String,
        addToBackStack: Boolean = true
    ) {
        if (activity is HomeActivity) {
            (activity as HomeActivity).replaceFragment(R.id.container, fragment, tag, addToBackStack)
        }
    }

    /**
     * Pops the top back-stack entry at once. An empty stack or a missing activity leaves
     * everything as it is.
     */
    protected fun onGoBack() {
        activity?.run {
            supportFragmentManager?.popBackStackImmediate()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        baseDisposable.clear()
    }
}
