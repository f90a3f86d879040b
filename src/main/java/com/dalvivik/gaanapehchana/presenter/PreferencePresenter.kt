/*
 * Reads decade and difficulty preferences stored in Realm, seeds them from app resources when
 * empty, and turns the selected ones into request parameters. The two methods that take a Realm
 * fill an empty set with every entry selected and return results tied to the caller's Realm. The
 * getSelected methods open and close their own default Realm, so getDecadesAndDifficulty needs no
 * Realm from the caller.
 */
package com.dalvivik.gaanapehchana.presenter

import android.content.Context
import com.dalvivik.gaanapehchana.R
import com.dalvivik.gaanapehchana.models.Preference
import io.realm.Realm
import io.realm.RealmResults
import java.util.HashMap

class PreferencePresenter {

    fun getDecadesFromDb(context: Context, realm: Realm): RealmResults<Preference> {
        val mPreferenceList = realm.where(Preference::class.java).equalTo("isDifficulty", false).findAll().sort("id")
        // Seeding happens only when no decade row exists. The two resource arrays are read by the
        // same index, so decades_name needs at least as many entries as decades.
        if (mPreferenceList.size <= 0) {
            val decadesId = context.resources.getIntArray(R.array.decades)
            val decadesName = context.resources.getStringArray(R.array.decades_name)
            for (i in decadesId.indices) {

                realm.beginTransaction()
                val preference = realm.createObject(Preference::class.java, decadesId[i])
                preference.labelName = decadesName[i]

                preference.isSelected = true
                preference.isDifficulty = false
                realm.commitTransaction()
            }
        }
        return mPreferenceList

    }

    fun getDifficultyFromDb(context: Context, realm: Realm): RealmResults<Preference> {
        val mPreferenceList = realm.where(Preference::class.java).equalTo("isDifficulty", true).findAll()
        if (mPreferenceList.size <= 0) {
            val difficultyLevels = context.resources.getStringArray(R.array.difficultLevels)
            for (i in difficultyLevels.indices) {

                realm.beginTransaction()
                // Difficulty rows use the array index as their primary key, so the first level
                // gets 0, the second 1, and so on.
                val preference = realm.createObject(Preference::class.java, i)
                preference.labelName = difficultyLevels[i]

                preference.isSelected = true
                preference.isDifficulty = true
                realm.commitTransaction()
            }
        }
        return mPreferenceList

    }

    fun getSelectedDecades(): List<Preference> {
        val realm = Realm.getDefaultInstance()
        val mPreferenceList = realm.where(Preference::class.java).equalTo("isDifficulty", false).equalTo("isSelected", true).findAll()
        // Unmanaged copies are taken before the Realm closes so that the returned objects stay
        // readable afterwards.
        val items = realm.copyFromRealm(mPreferenceList)
        realm.close()
        return items
    }

    fun getSelectedDifficulty(): List<Preference> {
        val realm = Realm.getDefaultInstance()
        val mPreferenceList = realm.where(Preference::class.java).equalTo("isDifficulty", true).equalTo("isSelected", true).findAll()
        val items = realm.copyFromRealm(mPreferenceList)
        realm.close()
        return items
    }

    /**
     * Builds indexed form keys. With two selected difficulties labelled A and B and one selected
     * decade of id 5, the map holds difficulty_level[0]=A, difficulty_level[1]=B and
     * decade_ids[0]="5". Difficulty is sent by label and decades by id.
     */
    fun getDecadesAndDifficulty(): HashMap<String, String> {
        val params = HashMap<String, String>()

        val difficultLevelPreferenceList = getSelectedDifficulty()
        for (i in difficultLevelPreferenceList.indices) {
            params["difficulty_level[" + i + "]"] = difficultLevelPreferenceList[i].labelName
        }


        val decadesPreferenceList = getSelectedDecades()
        for (i in decadesPreferenceList.indices) {
            params["decade_ids[" + i + "]"] = decadesPreferenceList[i].id.toString()
        }
        return params
    }

}
