/*
 * Declares play, stop and pause callbacks, where play receives the song file string.
 */
package com.dalvivik.gaanapehchana.interfaces

interface PlayerListener {

    fun onSongsPlay(songsFile: String)

    fun onSongsStop()

    fun onSongsPause()

}
