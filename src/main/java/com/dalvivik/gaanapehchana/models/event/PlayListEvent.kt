/*
 * Carries a playlist id and a song id together, and either may be null.
 */
package com.dalvivik.gaanapehchana.models.event

class PlayListEvent(val playListId: String?, val songId: String?)
