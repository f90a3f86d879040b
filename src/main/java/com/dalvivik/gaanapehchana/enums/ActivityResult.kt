package com.dalvivik.gaanapehchana.enums

/**
 * Sent back in the "result" extra by the game result screen.
 */
enum class ActivityResult { NEW_GAME, REPLAY }
