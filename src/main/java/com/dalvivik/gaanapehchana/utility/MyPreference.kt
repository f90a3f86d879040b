/*
 * Keeps the stored decade and difficulty preferences in the default Realm in step with the user's
 * choices. Each method opens a Realm, loads the rows of its own kind by the isDifficulty flag, and
 * either clears all their selections and reselects the given ones, or, on first use, creates the
 * rows from app resources. Both methods close the Realm at the end.
 */
package com.dalvivik.gaanapehchana.utility

import android.content.Context

import com.dalvivik.gaanapehchana.R
import com.dalvivik.gaanapehchana.models.Preference
import com.dalvivik.gaanapehchana.models.response.Decades

import io.realm.Realm

object MyPreference {

    // Seeds decade preferences when none exist, otherwise marks the given decades as selected
    fun onUpdateDecades(context: Context, myDecades: List<Decades>) {
        val realm = Realm.getDefaultInstance()
        val preference = realm.where(Preference::class.java).equalTo("isDifficulty", false).findAll()
        // Rows are seeded only when none exist. Later calls select exactly the given decades.
        if (preference.size > 0) {
            // All selections are cleared in one transaction before any are set, so with rows A and
            // B selected and a list holding only B, just B stays selected.
            realm.executeTransaction { preference.forEach { it.isSelected = false } }
            myDecades.forEach { decade ->
                val match = realm.where(Preference::class.java).equalTo("id", decade.id).findFirst()
                if (match != null) {
                    realm.beginTransaction()
                    match.isSelected = true
                    realm.commitTransaction()
                }
            }
        } else {

            // The two arrays are paired by index, so the names array needs at least as many
            // entries as the id array.
            val decades = context.resources.getIntArray(R.array.decades)
            val nameDecades = context.resources.getStringArray(R.array.decades_name)
            decades.forEachIndexed { index, decadeId ->
                realm.beginTransaction()
                // The decade id from resources is the row's primary key.
                val newPreference = realm.createObject(Preference::class.java, decadeId)
                newPreference.labelName = nameDecades[index]
                newPreference.isDifficulty = false
                newPreference.isSelected = myDecades.any { it.id == newPreference.id }
                realm.commitTransaction()
            }
        }
        realm.close()
    }

    // Seeds difficulty preferences when none exist, otherwise marks the given difficulties as selected
    fun onUpdateDifficulty(context: Context, myDifficulty: List<String>) {
        val realm = Realm.getDefaultInstance()
        val preference = realm.where(Preference::class.java).equalTo("isDifficulty", true).findAll()
        if (preference.size > 0) {
            realm.executeTransaction { preference.forEach { it.isSelected = false } }
            myDifficulty.forEach { difficulty ->
                val match = realm.where(Preference::class.java).equalTo("labelName", difficulty).findFirst()
                if (match != null) {
                    realm.beginTransaction()
                    match.isSelected = true
                    realm.commitTransaction()
                }
            }
        } else {
            val difficulty = context.resources.getStringArray(R.array.difficultLevels)
            difficulty.forEachIndexed { index, s ->
                realm.beginTransaction()
                // The array index 0, 1, 2 and so on becomes the primary key.
                val newPreference = realm.createObject(Preference::class.java, index)
                newPreference.labelName = s
                newPreference.isDifficulty = true
                // Selected only if the exact label string is in the given list.
                newPreference.isSelected = myDifficulty.contains(difficulty[index])
                realm.commitTransaction()
            }
        }
        // Closed only after every transaction, so results from this Realm are not used past this
        // point.
        realm.close()
    }
}
