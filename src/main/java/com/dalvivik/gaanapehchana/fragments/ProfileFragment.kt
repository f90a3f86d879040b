/*
 * A profile screen for the signed-in user. It shows the user's name, number, country and picture,
 * and lets the user edit their info, change their password, replace their picture, verify a new
 * number by OTP and log out. The user is loaded from SessionManager in onCreate and the views are
 * wired once in onViewCreated. Edits go to ProfilePresenter, number checks to
 * NumberVerifyPresenter and logout to LogoutPresenter, whose results come back through the
 * onResponse, onError and progress callbacks. The instance is retained, so currentUser, isVerified
 * and pending subscriptions outlive activity recreation, while onDetach drops the view and dialog;
 * isVerified is shared by the text watcher, onNumberVerified and updateInfo to block saving an
 * unconfirmed number.
 */
package com.dalvivik.gaanapehchana.fragments

import android.Manifest
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView

import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.dalvivik.gaanapehchana.ConstantsFlavor
import com.dalvivik.gaanapehchana.GlideApp
import com.dalvivik.gaanapehchana.R
import com.dalvivik.gaanapehchana.adapter.CountriesAdapter
import com.dalvivik.gaanapehchana.fragments.dialogs.OtpDialog
import com.dalvivik.gaanapehchana.helper.ImagePicker
import com.dalvivik.gaanapehchana.interfaces.NumberVerifyView
import com.dalvivik.gaanapehchana.interfaces.ProfileView
import com.dalvivik.gaanapehchana.models.Country
import com.dalvivik.gaanapehchana.models.User
import com.dalvivik.gaanapehchana.models.response.BaseResponse
import com.dalvivik.gaanapehchana.models.response.ErrorResponse
import com.dalvivik.gaanapehchana.models.response.NumberVerifyResponse
import com.dalvivik.gaanapehchana.models.response.UpdateProfileResponse
import com.dalvivik.gaanapehchana.presenter.LogoutPresenter
import com.dalvivik.gaanapehchana.presenter.NumberVerifyPresenter
import com.dalvivik.gaanapehchana.presenter.ProfilePresenter
import com.dalvivik.gaanapehchana.utility.CAMERA_PC
import com.dalvivik.gaanapehchana.utility.DialogUtils
import com.dalvivik.gaanapehchana.utility.EventUtils
import com.dalvivik.gaanapehchana.utility.PermissionUtils
import com.dalvivik.gaanapehchana.utility.ProgressDialog
import com.dalvivik.gaanapehchana.utility.SessionManager
import com.dalvivik.gaanapehchana.utility.getAllCountries
import com.dalvivik.gaanapehchana.utility.hideKeyboard
import com.dalvivik.gaanapehchana.utility.isNetworkAvailable
import com.dalvivik.gaanapehchana.utility.loadUrl
import com.dalvivik.gaanapehchana.utility.logoutFromApp
import com.dalvivik.gaanapehchana.utility.showToast
import com.dalvivik.gaanapehchana.view.LoginActivity

import io.reactivex.disposables.CompositeDisposable
import kotlinx.android.synthetic.main.fragment_profile.view.*

class ProfileFragment : BaseFragment(), ProfileView, NumberVerifyView {

    // Built in onCreate because it needs the context, so any use before onCreate throws.
    private lateinit var profilePresenter: ProfilePresenter

    // Created with this fragment as its view, so logout results arrive at
    // onResponse(BaseResponse).
    val logoutPresenter = LogoutPresenter(this)
    // Collects the verify, info, password and picture subscriptions; it is cleared only in
    // onDestroy, so requests keep running while a retained instance moves between activities.
    val disposable = CompositeDisposable()

    // Root view kept so onCreateView can hand back the same tree; non-null also means listeners
    // and data are already set up.
    private var currentView: View? = null
    // Progress dialog created lazily by showProgress and reused until onDetach or onDestroy drops
    // it.
    private var dialog: Dialog? = null

    // True when the number field matches the saved profile or has passed OTP; updateInfo refuses
    // to save a non-blank number while this is false.
    private var isVerified: Boolean = false

    // Loaded from the session here and replaced by the user returned from a profile update; the
    // text watcher compares the fields against it.
    var currentUser: User? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps this instance, its presenters and state across configuration changes, which is why
        // onDetach must drop the fields tied to the old activity.
        retainInstance = true
        currentUser = SessionManager.getUser(context)
        profilePresenter = ProfilePresenter(context, this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Reusing the kept root preserves edits in progress; a fresh layout is inflated only when
        // none is kept.
        return if (currentView == null) inflater.inflate(R.layout.fragment_profile, container, false) else currentView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Starts a timer that onDestroyView closes with a grouped event for this tab.
        EventUtils.logTimeEvent("Most_time_spent_in_Tab")
        // Setup runs once per root view. The OTP dialog lookup after it runs every time, so a
        // dialog restored with a new activity calls onNumberVerified on this fragment again.
        if (currentView == null) {
            currentView = view
            setCountryAdapter()
            setListener()
            setData()
        }
        (activity?.fragmentManager?.findFragmentByTag("dialog") as? OtpDialog)?.listener = this::onNumberVerified
    }

    override fun showProgress() {
        // The dialog is built once; if there is no context, the early return skips showing
        // anything.
        if (dialog == null) {
            dialog = ProgressDialog.show(context ?: return)
        }
        dialog?.show()
    }

    // Left empty because number verification is handled by the anonymous view set up in
    // setListener.
    override fun onResponse(response: NumberVerifyResponse) {

    }

    // Dismisses only a showing dialog and keeps it for the next showProgress.
    override fun hideProgress() {
        dialog?.run { if (isShowing) dismiss() }
    }

    // The server message is shown only for status 500 with a non-blank message; any other error,
    // including null, gets the generic text.
    override fun onError(error: ErrorResponse?) {
        if (error?.status_code == 500 && !error.message.isNullOrBlank()) {
            activity?.showToast(error.message!!)
        } else activity?.showToast(R.string.something_wrong_error)
    }

    // Success callback with no data: it only empties the password fields.
    override fun onResponse() {
        clear()
    }

    // Adopting the returned user makes the text watcher compare later edits against the newly
    // saved number and country.
    override fun onResponse(response: UpdateProfileResponse) {
        currentUser = response.user
        clear()
    }

    override fun onResponse(response: BaseResponse) {
        // An error of 0 means success; any other value leaves the user logged in with no message.
        // The NEW_TASK and CLEAR_TASK flags drop the back stack before LoginActivity opens.
        if (response.error == 0) {
            EventUtils.logClickEvent("Logout_count")
            logoutFromApp(activity ?: return)
            val i = Intent()
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            activity?.let {
                i.setClass(it, LoginActivity::class.java)
                it.startActivityForResult(i, -1)
            }
        }
    }

    // Puts a placeholder at index 0 ahead of every country, so the indexes are shifted by one. For
    // example, the third country from getAllCountries sits at position 3, and that is the value
    // chosen when its country_name matches the saved one.
    private fun setCountryAdapter() {
        val countries = getAllCountries(activity)
        val allCountries = ArrayList<Country>()
        // The placeholder has an empty dialling code; selecting it blanks countryCode, which hides
        // the verify button through the text watcher.
        allCountries.add(Country("", "Select your country", ""))
        allCountries.addAll(countries)
        // Without a context there is no adapter and no preselection.
        val adapter = context?.let { CountriesAdapter(it, allCountries) } ?: return
        requireView().countrySpinner.adapter = adapter
        var pos = -1
        // A blank saved country leaves the spinner on its default selection.
        if (!currentUser?.country.isNullOrBlank()) {
            for (country in allCountries) {
                if (country.country_name == currentUser!!.country) {
                    pos = allCountries.indexOf(country)
                    break
                }
            }
            requireView().countrySpinner.setSelection(pos)
        }
    }

    // The suppression covers reading ANDROID_ID in the logout listener below.
    @SuppressLint("HardwareIds")
    private fun setListener() {

        requireView().backIcon.setOnClickListener { onGoBack() }
        requireView().infoView.setOnClickListener { onInfoClick() }
        requireView().passwordView.setOnClickListener { onPasswordClick() }
        // The about and blog entries open the same WebViewFragment with URLs from ConstantsFlavor
        // under different tags.
        requireView().aboutUsIcon.setOnClickListener {
            loadFragment(
                WebViewFragment.newInstance(
                    ConstantsFlavor.ABOUT_US_URL,
                    getString(R.string.about_us)
                ), "AboutUsFragment"
            )
        }
        requireView().blogIcon.setOnClickListener {
            loadFragment(
                WebViewFragment.newInstance(
                    ConstantsFlavor.BLOG_URL,
                    getString(R.string.blogs)
                ), "WebViewFragment"
            )
        }
        requireView().settingIcon.setOnClickListener {
            loadFragment(SettingsFragment(), "SettingsFragment")
        }
        // Both fields share one watcher, so changing either the code or the number re-decides
        // whether verification is needed.
        requireView().countryCode.addTextChangedListener(textWatcher)
        requireView().edtMobileNo.addTextChangedListener(textWatcher)
        // Opens the picker if the camera permission is granted; otherwise it asks, and
        // onRequestPermissionsResult resumes with the picker on a grant.
        requireView().editIcon.setOnClickListener {
            context?.let {
                if (PermissionUtils.checkCameraPermission(it)) {
                    ImagePicker.pickImage(this, "Select your image:")
                } else {
                    requestPermissions(arrayOf(Manifest.permission.CAMERA), CAMERA_PC)
                }
            }
        }
        // Only exactly 10 characters pass, so "98765" gets the invalid-number toast. A new
        // presenter is made per tap, and its anonymous view swaps the button for an inline
        // progress bar instead of the dialog; with no user id, the tap is dropped before any
        // request.
        requireView().verifyNumber.setOnClickListener {
            val mobileNumber = requireView().edtMobileNo.text.toString()
            if (mobileNumber.isNotBlank() && mobileNumber.length == 10) {
                activity?.let {
                    if (isNetworkAvailable(it)) {
                        disposable.add(
                            NumberVerifyPresenter(object : NumberVerifyView {
                                override fun onResponse(response: NumberVerifyResponse) {
                                    // Resolves to this object's own hideProgress, restoring the
                                    // button, not the fragment's dialog.
                                    hideProgress()
                                    // The dialog gets the code and number echoed by the server.
                                    // Its "dialog" tag is what onViewCreated looks up to rewire
                                    // the onNumberVerified callback after recreation.
                                    val dialog = OtpDialog.newInstance(
                                        response.country_code,
                                        response.mobile,
                                        "",
                                        this@ProfileFragment::onNumberVerified
                                    )
                                    dialog.show(activity?.fragmentManager, "dialog")
                                }

                                override fun showProgress() {
                                    requireView().verifyNumber?.visibility = View.GONE
                                    requireView().progressBar?.visibility = View.VISIBLE
                                }

                                override fun hideProgress() {
                                    requireView().progressBar?.visibility = View.GONE
                                    requireView().verifyNumber?.visibility = View.VISIBLE
                                }

                                // Falls back to the generic text when the error or its message is
                                // null.
                                override fun onError(error: ErrorResponse?) {
                                    hideProgress()
                                    activity?.run {
                                        showToast(error?.message ?: getString(R.string.something_wrong_error))
                                    }
                                }

                                override fun onNetworkError() {
                                    hideProgress()
                                    activity?.showToast(R.string.connection_error)
                                }

                            }).verifyNumber(
                                currentUser?.user_id ?: return@setOnClickListener,
                                mobileNumber, selectedCountry.dialling_code
                            )
                        )
                    } else activity?.showToast(R.string.connection_error)
                }
            } else activity?.showToast(R.string.pls_enter_valid_number)
        }
        // Asks for confirmation first, then checks the network and sends the device's ANDROID_ID
        // with the user id. A missing resolver or user id silently aborts, and the result arrives
        // at onResponse(BaseResponse).
        requireView().logout.setOnClickListener {
            activity?.run {
                DialogUtils.dialogWithYesNo(this,
                    getString(R.string.logout_dialog_msg),
                    DialogInterface.OnClickListener { dialog, _ ->
                        dialog.dismiss()
                        activity?.run {
                            if (!isNetworkAvailable(this)) {
                                activity?.showToast(R.string.connection_error)
                                return@OnClickListener
                            }
                            val deviceId = Settings.Secure.getString(
                                contentResolver ?: return@OnClickListener, Settings.Secure.ANDROID_ID
                            )
                            logoutPresenter.logout(
                                currentUser?.user_id ?: return@OnClickListener, deviceId
                            )
                        }
                    })
            }
        }
        // A touch down anywhere on the root hides the keyboard, and a touch up forwards
        // performClick. Returning false lets the child views still get the events.
        requireView().rootContainer.setOnTouchListener { view, event: MotionEvent ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> hideKeyboard(activity ?: return@setOnTouchListener false)
                MotionEvent.ACTION_UP -> view.performClick()
                else -> return@setOnTouchListener false
            }
            false
        }
        // Selecting a country copies its dialling code into countryCode, which fires the text
        // watcher. selectedCountry is set first because the watcher compares its name with the
        // saved country.
        requireView().countrySpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {

            }

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                selectedCountry = parent?.getItemAtPosition(position) as Country
                requireView().countryCode?.run { text = selectedCountry.dialling_code }
            }
        }
    }

    // Fills the fields from the saved user, using empty strings for missing values.
    private fun setData() {
        requireView().edtName.setText(currentUser?.fullName ?: "")
        requireView().edtMobileNo.setText(currentUser?.mobileNumber ?: "")
        requireView().profileIcon.loadUrl(currentUser?.pic ?: "")

        // The old-password fields appear only for source "M", compared ignoring case;
        // updatePassword then requires that field.
        if ("M".equals(currentUser?.source, true)) {
            requireView().oldPassword.visibility = View.VISIBLE
            requireView().edtOldPassword.visibility = View.VISIBLE
        }

    }

    // Collapses whichever section is open and resets its label without saving it.
    private fun closeAll() {
        if (requireView().innerInfoView.visibility == View.VISIBLE) {
            requireView().innerInfoView.visibility = View.GONE
            requireView().infoEdit.text = getString(R.string.edit)
        }
        if (requireView().innerPasswordView.visibility == View.VISIBLE) {
            requireView().innerPasswordView.visibility = View.GONE
            requireView().passwordEdit.text = getString(R.string.edit)
        }
    }

    // An open section is collapsed only when the save is accepted, so invalid input stays on
    // screen. A closed one opens after the other section is collapsed, and its label becomes Done.
    private fun onInfoClick() {
        if (requireView().innerInfoView.visibility == View.VISIBLE) {
            if (updateInfo()) {
                requireView().innerInfoView.visibility = View.GONE
                requireView().infoEdit.text = getString(R.string.edit)
            }
        } else {
            closeAll()
            requireView().innerInfoView.visibility = View.VISIBLE
            requireView().infoEdit.text = getString(R.string.done)
        }
    }

    private fun onPasswordClick() {
        if (requireView().innerPasswordView.visibility == View.VISIBLE) {
            if (updatePassword()) {
                requireView().innerPasswordView.visibility = View.GONE
                requireView().passwordEdit.text = getString(R.string.edit)
            }
        } else {
            closeAll()
            requireView().innerPasswordView.visibility = View.VISIBLE
            requireView().passwordEdit.text = getString(R.string.done)
        }
    }

    // Returns true once the request is sent, not once it is saved; the outcome comes back to
    // onResponse(UpdateProfileResponse) or onError. The checks run in order: name, then
    // verification, then network.
    private fun updateInfo(): Boolean {
        val name = requireView().edtName.text.toString()
        val mobile = requireView().edtMobileNo.text.toString()
        if (name.isBlank()) {
            requireView().edtName.requestFocus()
            requireView().edtName.error = getString(R.string.pls_enter_your_name)
            return false
        } else if (mobile.isNotBlank() && !isVerified) {
            activity?.showToast(R.string.Pls_verify_number)
            return false
        } else activity?.run {
            if (!isNetworkAvailable(this)) {
                activity?.showToast(R.string.connection_error)
                return false
            }
            disposable.add(
                profilePresenter.updateProfileInfo(
                    currentUser, name, mobile,
                    selectedCountry.country_name
                )
            )
            return true
        } ?: return false
    }

    // All three fields blank returns true, so closing an untouched section sends nothing.
    // Otherwise "abc12" fails the six-character minimum, and "abc123" against "abc124" fails the
    // match check.
    private fun updatePassword(): Boolean {
        val password = requireView().edtNewPassword.text.toString()
        val retypePassword = requireView().edtRetypePassword.text.toString()
        val oldPassword = requireView().edtOldPassword.text.toString()


        return if (password.isBlank() && retypePassword.isBlank() && oldPassword.isBlank()) true
        else if (password.isBlank()) {
            requireView().edtNewPassword.requestFocus()
            requireView().edtNewPassword.error = getString(R.string.enter_new_password)
            false
        } else if (password.length < 6) {
            requireView().edtNewPassword.requestFocus()
            requireView().edtNewPassword.error = getString(R.string.password_minimum_error)
            false
        } else if (retypePassword.isBlank()) {
            requireView().edtRetypePassword.requestFocus()
            requireView().edtRetypePassword.error = getString(R.string.enter_retype_password)
            false
        } else if (password != retypePassword) {
            requireView().edtRetypePassword.requestFocus()
            requireView().edtRetypePassword.error = getString(R.string.retype_not_match)
            false
        } else if (requireView().edtOldPassword.visibility == View.VISIBLE && oldPassword.isBlank()) {
            requireView().edtOldPassword.requestFocus()
            requireView().edtOldPassword.error = getString(R.string.enter_old_password)
            false
        } else activity?.run {
            if (!isNetworkAvailable(this)) {
                activity?.showToast(R.string.connection_error)
                return@run false
            }
            disposable.add(
                profilePresenter.updatePassword(
                    currentUser?.user_id
                        ?: return@run false, oldPassword, password
                )
            )
            true
        } ?: false
    }

    // Clears only the password fields; the name and number stay as typed.
    private fun clear() {
        requireView().edtNewPassword?.setText("")
        requireView().edtRetypePassword?.setText("")
        requireView().edtOldPassword?.setText("")
    }

    // Marks the number as verified so the next updateInfo can save it; editing the number again
    // lets the watcher reset the flag.
    private fun onNumberVerified() {
        requireView().verifyNumber.visibility = View.GONE
        isVerified = true
    }

    // Every activity result is handed to ImagePicker, and a non-blank path means an image was
    // chosen. The preview skips the memory and disk caches so a reused path shows the new file
    // before it is uploaded. Any exception is logged and swallowed.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        try {
            val filePath = ImagePicker.getImageFromResult(activity ?: return, requestCode, resultCode, data)
            if (!filePath.isNullOrBlank()) {
                GlideApp.with(this).load(filePath).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(requireView().profileIcon)
                activity?.run {
                    if (!isNetworkAvailable(this)) {
                        activity?.showToast(R.string.connection_error)
                        return
                    }
                    disposable.add(
                        profilePresenter.changeProfilePic(
                            currentUser?.user_id
                                ?: return, filePath
                        )
                    )
                }
            }
        } catch (e: Exception) {
            Log.e("Error", ":$e")
        }
    }

    // Handles only CAMERA_PC; a denial shows a dialog explaining why the camera is needed.
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == CAMERA_PC) {
            if (PermissionUtils.verifyPermissions(grantResults)) {
                ImagePicker.pickImage(this, "Select your image:")
            } else {
                DialogUtils.openPermissionDenyDialog(context, getString(R.string.camera_permission_msg))
            }
        }
    }

    // Closes the timer started in onViewCreated, grouped under the Profile tab.
    override fun onDestroyView() {
        super.onDestroyView()
        EventUtils.logGroupClickEvent("Most_time_spent_in_Tab", "Tab", "Profile")
    }

    // Runs only when the retained instance is finally destroyed; clearing the disposable disposes
    // of any requests still pending.
    override fun onDestroy() {
        super.onDestroy()
        dialog = null
        disposable.clear()
    }

    override fun onDetach() {
        super.onDetach()
        // The retained instance outlives its activity: the next one gets a view and dialog of its
        // own.
        currentView = null
        dialog = null
    }

    // Matches the placeholder at spinner index 0; updateInfo sends this placeholder's country_name
    // until a spinner selection replaces it.
    var selectedCountry = Country("", "Select your country", "")

    // Shows the verify button only when the entered number or country differs from the saved profile.
    private val textWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        // A blank code or number hides the button without changing isVerified. For example, if the
        // saved number is 9876543210, typing 9876543211 shows the button and clears isVerified,
        // and typing back 9876543210 with the saved country restores it.
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            val countryCode = requireView().countryCode.text
            if (countryCode.isNullOrBlank()) {
                requireView().verifyNumber.visibility = View.GONE
                return
            }
            val mobile = requireView().edtMobileNo.text
            if (mobile.isNullOrBlank()) {
                requireView().verifyNumber.visibility = View.GONE
                return
            }
            val mobileNumber = requireView().edtMobileNo.text.toString()
            if (mobileNumber == currentUser?.mobileNumber && selectedCountry.country_name == currentUser?.country) {
                requireView().verifyNumber.visibility = View.GONE
                isVerified = true
            } else {
                isVerified = false
                requireView().verifyNumber.visibility = View.VISIBLE
            }
        }

        override fun afterTextChanged(s: Editable?) {

        }

    }
}
