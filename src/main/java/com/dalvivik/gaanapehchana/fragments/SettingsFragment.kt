/*
 * Shows the notification settings screen, where three categories (blog, tmk_game, system_messages)
 * each have push, email and SMS switches seeded from the stored user. onCreate loads the user and
 * builds the request's nested objects; onViewCreated seeds the switches and then attaches
 * listeners. Any switch change rebuilds the request from all nine switches and compares its JSON
 * with the last saved JSON. Only on a difference is the user saved locally and a SettingsJob
 * scheduled with the new JSON. SMS switches first pass a mobile-number check.
 */
package com.dalvivik.gaanapehchana.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import com.dalvivik.gaanapehchana.R
import com.dalvivik.gaanapehchana.models.NotificationSettings
import com.dalvivik.gaanapehchana.models.User
import com.dalvivik.gaanapehchana.services.jobs.SettingsJob
import com.dalvivik.gaanapehchana.utility.SessionManager
import com.dalvivik.gaanapehchana.utility.getAppVersion
import com.dalvivik.gaanapehchana.utility.showToast
import com.google.gson.Gson
import kotlinx.android.synthetic.main.fragment_settings.*

class SettingsFragment : BaseFragment() {

    private var currentUser: User? = null
    private val request = NotificationSettings()
    // The changed switch is ignored because updateSettings reads every switch anyway.
    private val listener = CompoundButton.OnCheckedChangeListener { _, _ -> updateSettings() }
    private val smsListener = CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
        updateSMSSettings(buttonView, isChecked)
    }
    private var newSettings: String = ""
    // JSON of the settings last stored; if the user has no settings Gson gives "null", so the
    // first real change always differs.
    private var oldSettings: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        currentUser = SessionManager.getUser(context)
        // The nested objects are created here so updateSettings can assign their fields directly.
        request.blog = request.Blog()
        request.tmk_game = request.Tmk_game()
        request.system_messages = request.System_messages()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Seeding runs before listeners are attached, so setting isChecked here does not trigger a
        // save.
        setInitState()
        setListener()
    }

    private fun setInitState() {
        // If the fragment has no activity, the method returns before seeding any switch.
        val data = "${getString(R.string.app_version)} ${getAppVersion(activity ?: return)}"
        appVersion.text = data

        val cSettings = currentUser?.notificationSettings
        oldSettings = Gson().toJson(cSettings)

        // Any stored value above 0 counts as on; a missing category or field reads as 0, so off.
        swPushBlog.isChecked = (cSettings?.blog?.push ?: 0) > 0
        swEmailBlog.isChecked = (cSettings?.blog?.email ?: 0) > 0
        swSMSBlog.isChecked = (cSettings?.blog?.sms ?: 0) > 0

        swPushTMK.isChecked = (cSettings?.tmk_game?.push ?: 0) > 0
        swEmailTMK.isChecked = (cSettings?.tmk_game?.email ?: 0) > 0
        swSMSTMK.isChecked = (cSettings?.tmk_game?.sms ?: 0) > 0

        swPushCustomMsg.isChecked = (cSettings?.system_messages?.push ?: 0) > 0
        swEmailCustomMsg.isChecked = (cSettings?.system_messages?.email ?: 0) > 0
        swSMSCustomMsg.isChecked = (cSettings?.system_messages?.sms ?: 0) > 0
    }

    private fun setListener() {
        backIcon.setOnClickListener {
            activity?.supportFragmentManager?.popBackStackImmediate()
        }

        pushSettingView.setOnClickListener { onPushIconClick() }
        emailSettingView.setOnClickListener { onEmailIconClick() }
        smsSettingView.setOnClickListener { onSMSIconClick() }

        callIcon.setOnClickListener {
            loadFragment(ContactUsFragment(), "ContactUsFragment")
        }

        swPushBlog.setOnCheckedChangeListener(listener)
        swEmailBlog.setOnCheckedChangeListener(listener)
        swSMSBlog.setOnCheckedChangeListener(smsListener)

        swPushTMK.setOnCheckedChangeListener(listener)
        swEmailTMK.setOnCheckedChangeListener(listener)
        swSMSTMK.setOnCheckedChangeListener(smsListener)

        swPushCustomMsg.setOnCheckedChangeListener(listener)
        swEmailCustomMsg.setOnCheckedChangeListener(listener)
        swSMSCustomMsg.setOnCheckedChangeListener(smsListener)
    }

    private fun closeAll() {
        if (pushView.visibility == View.VISIBLE) {
            pushView.visibility = View.GONE
            pushSettingIcon.rotation = 90f
        }
        if (emailView.visibility == View.VISIBLE) {
            emailView.visibility = View.GONE
            emailSettingIcon.rotation = 90f
        }
        if (smsView.visibility == View.VISIBLE) {
            smsView.visibility = View.GONE
            smsSettingIcon.rotation = 90f
        }
    }

    private fun onPushIconClick() {
        if (pushView.visibility == View.VISIBLE) {
            pushView.visibility = View.GONE
            pushSettingIcon.rotation = 90f
        } else {
            // Other panels are collapsed first, so at most one panel is open; 270 marks the open
            // icon and 90 a closed one.
            closeAll()
            pushView.visibility = View.VISIBLE
            pushSettingIcon.rotation = 270f
        }
    }

    private fun onEmailIconClick() {
        if (emailView.visibility == View.VISIBLE) {
            emailView.visibility = View.GONE
            emailSettingIcon.rotation = 90f
        } else {
            closeAll()
            emailView.visibility = View.VISIBLE
            emailSettingIcon.rotation = 270f
        }
    }

    private fun onSMSIconClick() {
        if (smsView.visibility == View.VISIBLE) {
            smsView.visibility = View.GONE
            smsSettingIcon.rotation = 90f
        } else {
            closeAll()
            smsView.visibility = View.VISIBLE
            smsSettingIcon.rotation = 270f
        }
    }

    private fun updateSettings() {
        request.blog.push = if (swPushBlog.isChecked) 1 else 0
        request.blog.email = if (swEmailBlog.isChecked) 1 else 0
        request.blog.sms = if (swSMSBlog.isChecked) 1 else 0

        request.tmk_game.push = if (swPushTMK.isChecked) 1 else 0
        request.tmk_game.email = if (swEmailTMK.isChecked) 1 else 0
        request.tmk_game.sms = if (swSMSTMK.isChecked) 1 else 0

        request.system_messages.push = if (swPushCustomMsg.isChecked) 1 else 0
        request.system_messages.email = if (swEmailCustomMsg.isChecked) 1 else 0
        request.system_messages.sms = if (swSMSCustomMsg.isChecked) 1 else 0

        newSettings = Gson().toJson(request)
        // A toggle that restores the saved state yields identical JSON and schedules nothing.
        if (newSettings.isNotBlank() && oldSettings != newSettings) {
            // The request instance itself is stored, so the user object shares it with later
            // edits.
            currentUser?.notificationSettings = request
            SessionManager.saveUser(context, currentUser)
            // Updated only after saving, so the next comparison is against what was just sent.
            oldSettings = newSettings
            activity?.run {
                currentUser?.user_id?.let { userId ->
                    SettingsJob.scheduleSettingsTask(this, userId, newSettings)
                }
            }
        }
    }

    private fun updateSMSSettings(buttonView: CompoundButton, isChecked: Boolean) {
        if (isChecked) {
            if (currentUser?.mobileNumber.isNullOrBlank()) {
                activity?.run { showToast(R.string.pls_update_mobile_number) }
                // Unchecking fires smsListener again with isChecked false, which runs
                // updateSettings; the JSON then matches oldSettings, so nothing is saved. Example:
                // no mobile number, user turns SMS on, switch flips back, no job is scheduled.
                buttonView.isChecked = false
                return
            }
            // Only the exact string "0" blocks; any other value, including null, lets the switch
            // stay on.
            if (currentUser?.isMobileVerified == "0") {
                activity?.run { showToast(R.string.pls_verify_mobile_number) }
                buttonView.isChecked = false
                return
            }
        }
        // Reached on every uncheck and on a check that passed both tests.
        updateSettings()
    }

}
