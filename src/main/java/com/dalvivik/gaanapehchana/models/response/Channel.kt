/*
 * Groups a channel's id, name and song count with an optional PlayList list.
 */
package com.dalvivik.gaanapehchana.models.response

data class Channel(
    val id: String,
    val radio_name: String,
    val total_songs: Int,
    val songs: List<PlayList>?
)
