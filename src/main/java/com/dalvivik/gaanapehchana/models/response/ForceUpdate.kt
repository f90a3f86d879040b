/*
 * Holds a required version string, with os defaulting to "android" and both ints to zero.
 */
package com.dalvivik.gaanapehchana.models.response

data class ForceUpdate(
    val id: Int = 0,
    val os: String = "android",
    val version: String,
    val forceupdate: Int = 0
)
