/*
 * Wraps a radio search result: an integer error code and a PlayList list.
 */
package com.dalvivik.gaanapehchana.models.response

data class RadioSearchResponse(val error: Int,val data: ArrayList<PlayList>)
