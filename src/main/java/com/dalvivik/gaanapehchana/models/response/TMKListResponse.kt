/*
 * Holds a parsed list of TMK games with an error code and optional pagination info.
 */
package com.dalvivik.gaanapehchana.models.response

import com.google.gson.annotations.SerializedName

data class TMKListResponse(val error:Int,
                           @SerializedName("paination") val pagination: PaginationInfo?,
                           var games:List<TMKGame>?)
