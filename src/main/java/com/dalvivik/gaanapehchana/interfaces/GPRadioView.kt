/*
 * Adds to BaseView a callback that receives a list of PlayList items.
 */
package com.dalvivik.gaanapehchana.interfaces

import com.dalvivik.gaanapehchana.models.response.PlayList
import java.util.ArrayList

interface GPRadioView : BaseView {

    fun onResponse(response: ArrayList<PlayList>)

}
