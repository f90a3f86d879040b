/*
 * Maps the JSON key last_page_no to lastPageNo, which defaults to zero.
 */
package com.dalvivik.gaanapehchana.models.response

import com.google.gson.annotations.SerializedName

data class PaginationInfo(@SerializedName("last_page_no")  var lastPageNo : Int = 0)
