/*
 * Realm-stored preference keyed by id, with the JSON field label_name mapped to labelName and
 * flags for difficulty and selection.
 */
package com.dalvivik.gaanapehchana.models

import com.google.gson.annotations.SerializedName

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class Preference : RealmObject() {
    @PrimaryKey
    var id = 0
    @SerializedName("label_name")
    var labelName = ""
    var isDifficulty = false
    var isSelected = false
}
