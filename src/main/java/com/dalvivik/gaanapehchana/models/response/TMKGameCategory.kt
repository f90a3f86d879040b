/*
 * Stores a game category in Realm, read from the JSON keys category_name and category_slug.
 */
package com.dalvivik.gaanapehchana.models.response

import com.google.gson.annotations.SerializedName

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class TMKGameCategory : RealmObject() {

    @SerializedName("category_name")
    var categoryName : String = ""
    @SerializedName("category_slug")
    var categorySlug : String = ""
    /**
     * id is the Realm primary key and defaults to 0.
     */
    @PrimaryKey var id : Int = 0
    var status : String = ""
}
