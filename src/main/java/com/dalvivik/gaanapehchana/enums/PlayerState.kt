/*
 * Declares six player states, from INIT and PREPARING to AUTO_PAUSE.
 */
package com.dalvivik.gaanapehchana.enums

enum class PlayerState {INIT, PREPARING, START, STOP,PAUSE,AUTO_PAUSE}
