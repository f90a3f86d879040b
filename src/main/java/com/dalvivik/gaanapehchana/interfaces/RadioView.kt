package com.dalvivik.gaanapehchana.interfaces

import com.dalvivik.gaanapehchana.models.response.BaseResponse
import com.dalvivik.gaanapehchana.models.response.ChannelsResponse
import com.dalvivik.gaanapehchana.models.response.PlayList
import com.dalvivik.gaanapehchana.models.response.PublicPlaylist
import com.dalvivik.gaanapehchana.models.response.RadioSearchResponse
import java.util.ArrayList

/**
 * Every overload defaults to an empty body, so implementers override only the replies they use.
 */
interface RadioView : BaseView {

    fun onResponse(response: ArrayList<PublicPlaylist>) {

    }

    fun onResponse(response: BaseResponse) {

    }

    fun onResponse(response: ChannelsResponse) {

    }

    /**
     * This coexists with the ArrayList overload only because List and ArrayList erase to different
     * JVM types.
     */
    fun onResponse(response: List<PlayList>) {

    }

    fun onResponse(response: RadioSearchResponse) {

    }

}
