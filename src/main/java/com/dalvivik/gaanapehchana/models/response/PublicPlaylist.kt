/*
 * Describes one playlist as read from JSON, with each property bound to its key by SerializedName.
 * Every property has a default, so absent keys leave zero counts and empty strings rather than
 * nulls.
 */
package com.dalvivik.gaanapehchana.models.response

import com.google.gson.annotations.SerializedName

class PublicPlaylist {
    /**
     * Two separate counts are read, from total_song and total_songs, and each stays zero unless
     * its own key appears.
     */
    @SerializedName("total_song")
    var totalSong: Long = 0
    @SerializedName("total_songs") var totalSongs: Long = 0
    @SerializedName("id")
    var id: String = ""

    @SerializedName("radio_name")
    var radioName: String = ""
    @SerializedName("radio_description")
    var radioDescription: String = ""
    @SerializedName("radio_type") var radioType: String = ""
    @SerializedName("added_by")
    var addedBy: String = ""

    @SerializedName("added_by_id")
    var addedById: String = ""
    @SerializedName("created_on") var createdOn: String = ""
    @SerializedName("recomended") var recomended: String = ""
    @SerializedName("privacy") var privacy: String = ""
    @SerializedName("url") var url: String = ""
    /**
     * sortOrder is the one camelCase key here.
     */
    @SerializedName("sortOrder") var sortOrder: String = ""
    @SerializedName("img_path") var imgPath: String = ""
    @SerializedName("limit_song") var limitSong: String = ""
    @SerializedName("id_not_in") var idNotIn: String = ""
    @SerializedName("r_id")
    var rId: String = ""

    @SerializedName("liked_status")
    var likedStatus: String = ""

    @SerializedName("thumbnail")
    var thumbnail : String = ""

}
