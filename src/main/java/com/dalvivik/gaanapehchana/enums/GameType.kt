/*
 * Declares four game types; three share their names with FirebaseNodeRef's game keys.
 */
package com.dalvivik.gaanapehchana.enums

enum class GameType {NONE, TMK, BBG, ASN}
