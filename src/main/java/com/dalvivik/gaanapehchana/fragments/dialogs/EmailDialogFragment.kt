/*
 * Shows a modal dialog that asks for an email, sets it on a RegisterRequest passed in through the
 * arguments and hands that request back to the caller. newInstance stores the request as a
 * Parcelable and sets listener. onCreate reads the request back and turns off cancelling, so Done
 * with a valid email is the only way out. Invalid input keeps the dialog open and shows an error
 * on the field.
 */
package com.dalvivik.gaanapehchana.fragments.dialogs

import android.app.DialogFragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.dalvivik.gaanapehchana.R
import com.dalvivik.gaanapehchana.models.request.RegisterRequest
import com.dalvivik.gaanapehchana.utility.ValidationUtils
import com.dalvivik.gaanapehchana.widget.RoundTextView

class EmailDialogFragment : DialogFragment() {
    // Set again by the activity when the system recreates this dialog.
    lateinit var listener: (RegisterRequest) -> Unit
    /**
     * Restored from the arguments in onCreate, so it survives recreation.
     */
    private var registerRequest: RegisterRequest? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // No title bar; theme 0 keeps the default dialog theme.
        setStyle(STYLE_NO_TITLE, 0)
        isCancelable = false
        registerRequest = arguments?.getParcelable(KEY_REQUEST)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_email_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.view!!.findViewById<RoundTextView>(R.id.done).setOnClickListener {
            val email = this.view!!.findViewById<EditText>(R.id.edtEmailId).text.toString()
            if (ValidationUtils.isValidEmail(email)) {
                // The email is set on the same object that is then passed to listener.
                registerRequest?.email = email
                listener(registerRequest!!)
                dismiss()
            } else {
                this.view!!.findViewById<EditText>(R.id.edtEmailId).requestFocus()
                this.view!!.findViewById<EditText>(R.id.edtEmailId).error = getString(R.string.enter_valid_email_address)
            }
        }
    }

    companion object {
        const val KEY_REQUEST = "request"
        fun newInstance(registerRequest: RegisterRequest, listener: (RegisterRequest) -> Unit): EmailDialogFragment {
            val fragment = EmailDialogFragment()
            val bundle = Bundle()
            bundle.putParcelable(KEY_REQUEST, registerRequest)
            fragment.arguments = bundle
            fragment.listener = listener
            return fragment
        }
    }

    override fun onResume() {
        super.onResume()
        // Full screen width with a transparent window background, so only the layout's own drawing
        // shows.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
    }

}
