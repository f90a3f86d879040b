/*
 * Shows a bottom sheet of seven decade toggles whose selection is loaded from Realm, edited in
 * memory and saved back when Done is pressed. onCreate reads the highlight drawable from the
 * arguments that newInstance sets. onViewCreated calls setData to load decades and tie each view
 * to the Preference at the same index, and onDecadeClicks flips isSelected and the look of one
 * view. Done writes the list back, logs each chosen decade, schedules UpdatePreferenceJob, calls
 * listener and dismisses.
 */
package com.dalvivik.gaanapehchana.fragments.dialogs

import android.graphics.Color
import android.os.Bundle
import android.support.design.widget.BottomSheetDialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dalvivik.gaanapehchana.R
import com.dalvivik.gaanapehchana.models.Preference
import com.dalvivik.gaanapehchana.presenter.PreferencePresenter
import com.dalvivik.gaanapehchana.services.jobs.UpdatePreferenceJob
import com.dalvivik.gaanapehchana.utility.EventUtils
import com.dalvivik.gaanapehchana.utility.showToast
import io.realm.Realm

class DecadesBottomDialog : BottomSheetDialogFragment() {
    /**
     * Unmanaged copies from Realm, so isSelected can be changed outside a transaction; filled in
     * setData and read by the Done handler.
     */
    private lateinit var decades: List<Preference>
    /**
     * Drawable for selected chips, the header and the Done button; the default stays when there
     * are no arguments or no "selectedColor" key.
     */
    private var selectedDecadesBg: Int = R.drawable.rect_gradient_radius_20dp_tmk
    /**
     * Invoked only from the Done handler after a save. It is a plain field, not an argument, so it
     * is null after the system recreates the fragment.
     */
    var listener: (() -> Unit)? = null
    /**
     * Chip views in the same order as decades, filled in setData.
     */
    private val views = arrayListOf<TextView?>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            selectedDecadesBg = it.getInt("selectedColor", R.drawable.rect_gradient_radius_20dp_tmk)
        }
    }


    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_decades_bottom_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // setData must run first: it needs the inflated view and it fills decades, which the Done
        // handler reads.
        setData()
        this.view!!.findViewById<TextView>(R.id.selectDecades).setBackgroundResource(selectedDecadesBg)
        this.view!!.findViewById<TextView>(R.id.done).setBackgroundResource(selectedDecadesBg)
        this.view!!.findViewById<TextView>(R.id.done).setOnClickListener {
            // At least one decade must be selected; otherwise nothing is saved and the sheet stays
            // open.
            if (!decades.any { it.isSelected }) {
                activity?.showToast(R.string.pls_select_one_decade)
                return@setOnClickListener
            }
            // use closes this Realm instance even if the transaction throws.
            Realm.getDefaultInstance().use { realm ->
                realm.executeTransaction {
                    // Writes the edited unmanaged copies back over the matching stored objects.
                    it.insertOrUpdate(decades)
                }
            }
            decades.filter { it.isSelected }.forEach {
                EventUtils.logGroupClickEvent("Most_selected", "Decades", it.labelName)
            }
            // Scheduling is skipped when the fragment has no context.
            this@DecadesBottomDialog.context?.let { UpdatePreferenceJob.schedulePreferenceTask(it.applicationContext) }
            listener?.invoke()
            dismiss()
        }
    }

    private fun setData() {

        val realm = Realm.getDefaultInstance()
        this.context?.let {
            // copyFromRealm detaches the results, so they stay usable after the close on the next
            // line.
            decades = realm.copyFromRealm(PreferencePresenter().getDecadesFromDb(it, realm))
            realm.close()
        } ?: return
        // decades[i] is tied to views[i] by index, so getDecadesFromDb must return at least seven
        // entries in this same order.
        views.add(view!!.findViewById(R.id.decade2010))
        views.add(view!!.findViewById(R.id.decade2000))
        views.add(view!!.findViewById(R.id.decade90))
        views.add(view!!.findViewById(R.id.decade80))
        views.add(view!!.findViewById(R.id.decade70))
        views.add(view!!.findViewById(R.id.decade60))
        views.add(view!!.findViewById(R.id.decade50))
        for (i in 0 until views.size) {
            // For example, a stored decade with isSelected true gets the chosen drawable and white
            // text, and the others get a black outline and black text.
            if (decades[i].isSelected) {
                views[i]?.setBackgroundResource(selectedDecadesBg)
                views[i]?.setTextColor(Color.WHITE)
            } else {
                views[i]?.setBackgroundResource(R.drawable.rect_transparent_with_black_boder_20dp)
                views[i]?.setTextColor(Color.BLACK)
            }
            views[i]?.setOnClickListener {
                // The lambda captures i, so each view toggles its own Preference.
                onDecadeClicks(it, decades[i])
            }
        }
    }

    private fun onDecadeClicks(view: View, decade: Preference?) {
        view as TextView
        // A null decade falls to the else branch, where only the view's look changes.
        if (decade?.isSelected == true) {
            decade.isSelected = false
            view.setBackgroundResource(R.drawable.rect_transparent_with_black_boder_20dp)
            view.setTextColor(Color.BLACK)
        } else {
            decade?.isSelected = true
            view.setBackgroundResource(selectedDecadesBg)
            view.setTextColor(Color.WHITE)
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(backgroundRes: Int, listener: (() -> Unit)?): DecadesBottomDialog {
            val dialog = DecadesBottomDialog()
            val bundle = Bundle()
            bundle.putInt("selectedColor", backgroundRes)
            dialog.arguments = bundle
            dialog.listener = listener
            return dialog
        }
    }
}
