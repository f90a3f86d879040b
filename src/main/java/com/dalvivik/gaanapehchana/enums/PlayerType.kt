/*
 * Declares three player types, with NONE alongside MUSIC and RADIO.
 */
package com.dalvivik.gaanapehchana.enums

enum class PlayerType {NONE, MUSIC, RADIO}
