/*
 * Holds one game's id, title and theme, plus a nullable my_score and thumbnail.
 */
package com.dalvivik.gaanapehchana.models.response

class TMKGame {
    var gameid : String = ""
    var title : String = ""
    var theme : String = ""
    var my_score : String? = ""
    var thumbnail : String? = ""
}
