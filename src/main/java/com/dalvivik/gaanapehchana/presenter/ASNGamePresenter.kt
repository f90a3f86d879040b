/*
 * Builds ASN game request parameters: five fixed difficulty levels plus one indexed key per chosen
 * decade.
 */
package com.dalvivik.gaanapehchana.presenter

import java.util.HashMap
import java.util.HashSet

class ASNGamePresenter {
    fun getGameData(decades: HashSet<String>): HashMap<String, String> {
        val props= HashMap<String,String>()
        props["difficulty_level[0]"]="SA"
        props["difficulty_level[1]"]="RE"
        props["difficulty_level[2]"]="GA"
        props["difficulty_level[3]"]="MA"
        props["difficulty_level[4]"]="PA"
        // Indices follow HashSet iteration order, which is unspecified; an empty set adds no
        // decade keys.
        for ((i, decade) in decades.withIndex())
        {
            props["decade_ids[$i]"]=decade
        }
        return props
    }
}
