/*
 * A bottom sheet lets the user toggle difficulty levels loaded from Realm and then saves the
 * choices. onViewCreated calls setData, which copies the stored levels into a list and binds five
 * TextViews to its first five entries by index. Taps flip each entry's isSelected and restyle its
 * view. Done refuses an empty selection, writes the list back in one transaction, logs each
 * selected level, schedules UpdatePreferenceJob, runs the listener and dismisses.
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

class LevelsBottomDialog : BottomSheetDialogFragment() {

    /**
     * Set only by newInstance and not kept in arguments, so a fragment the system recreates has a
     * null listener and Done skips the callback.
     */
    private var listener: (() -> Unit)? = null
    /**
     * Highlight drawable for selected levels and both buttons; this default stays when no argument
     * is given.
     */
    private var selectedLevelsBg = R.drawable.rect_gradient_radius_20dp_tmk
    private lateinit var levels: MutableList<Preference>
    private val views = ArrayList<TextView>()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // The key must match the one newInstance writes.
            selectedLevelsBg =
                it.getInt("selectedColor", R.drawable.rect_gradient_radius_20dp_tmk)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? =
        inflater.inflate(R.layout.fragment_levels_bottom_dialog, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must run before the Done listener can fire, since setData is what assigns levels.
        setData()
        this.view!!.findViewById<TextView>(R.id.selectLevels)
            .setBackgroundResource(selectedLevelsBg)
        this.view!!.findViewById<TextView>(R.id.done)
            .setBackgroundResource(selectedLevelsBg)
        this.view!!.findViewById<TextView>(R.id.done)
            .setOnClickListener {
                // For example, if the user turns off all five levels, a toast shows and the dialog
                // stays open with nothing saved.
                if (levels.none { it.isSelected }) {
                    activity?.showToast(R.string.pls_select_one_difficulty)
                    return@setOnClickListener
                }
                // use closes this Realm instance once the transaction ends.
                Realm.getDefaultInstance().use {
                    // Writes the edited copies back, so taps change nothing stored until Done.
                    it.executeTransaction { realm ->
                        realm.insertOrUpdate(levels)
                    }
                }
                // One analytics event per selected level, sent only after the save.
                levels.filter { preference -> preference.isSelected }.forEach { preference ->
                    EventUtils.logGroupClickEvent(
                        "Most_selected",
                        "Level",
                        preference.labelName
                    )
                }
                context?.let {
                    UpdatePreferenceJob.schedulePreferenceTask(it.applicationContext)
                }
                listener?.invoke()
                dismiss()
            }
    }

    private fun setData() {
        val mPresenter = PreferencePresenter()
        val realm = Realm.getDefaultInstance()
        context?.let {
            // copyFromRealm returns unmanaged copies, so levels stays usable after realm is
            // closed and isSelected can be toggled outside a transaction.
            levels = realm.copyFromRealm(
                mPresenter.getDifficultyFromDb(it, realm)
            )
            realm.close()
            // Add order sets the index pairing: views[i] reflects levels[i], so levels needs at
            // least five entries in display order.
            views.add(view!!.findViewById(R.id.saLevel))
            views.add(view!!.findViewById(R.id.reLevel))
            views.add(view!!.findViewById(R.id.gaLevel))
            views.add(view!!.findViewById(R.id.maLevel))
            views.add(view!!.findViewById(R.id.paLevel))
            // For example, if levels[2].isSelected is true, gaLevel gets the highlight drawable
            // and white text.
            for (i in 0 until views.size) {
                if (levels[i].isSelected) {
                    views[i].setBackgroundResource(selectedLevelsBg)
                    views[i].setTextColor(Color.WHITE)
                } else {
                    views[i].setBackgroundResource(R.drawable.rect_transparent_with_black_boder_20dp)
                    views[i].setTextColor(Color.BLACK)
                }
                views[i].setOnClickListener {
                    onLevelClick(it, levels[i])
                }
            }
        }
    }

    /**
     * Toggles the level's flag and the view's style together, so they stay in step.
     */
    private fun onLevelClick(view: View, level: Preference?) {
        if (level?.isSelected == true) {
            level.isSelected = false
            (view as TextView).apply {
                setBackgroundResource(R.drawable.rect_transparent_with_black_boder_20dp)
                setTextColor(Color.BLACK)
            }
        } else {
            level?.isSelected = true
            (view as TextView).apply {
                setBackgroundResource(selectedLevelsBg)
                setTextColor(Color.WHITE)
            }
        }
    }


    companion object {
        @JvmStatic
        fun newInstance(
            backgroundRes: Int,
            listener: (() -> Unit)?
        ): LevelsBottomDialog {
            // The listener is set on the instance directly and the drawable id goes through the
            // argument Bundle.
            return LevelsBottomDialog().apply {
                arguments = Bundle().apply {
                    putInt("selectedColor", backgroundRes)
                }
                this.listener = listener
            }
        }
    }
}
