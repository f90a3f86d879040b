/*
 * Declares four timer states: INIT, START, PAUSE and STOP.
 */
package com.dalvivik.gaanapehchana.enums

enum class TimerState {INIT, START, PAUSE, STOP}
