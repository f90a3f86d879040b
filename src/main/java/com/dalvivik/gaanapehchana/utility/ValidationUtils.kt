package com.dalvivik.gaanapehchana.utility

import android.util.Patterns

object ValidationUtils {

    fun isValidEmail(email: String): Boolean =
            Patterns.EMAIL_ADDRESS.matcher(email).matches()

    /**
     * Letters, with spaces, dots, apostrophes or hyphens between them; blank is not valid.
     */
    fun isValidName(name: String): Boolean = name.isNotBlank() && NAME.matches(name.trim())

    private val NAME = Regex("^\\p{L}[\\p{L} .'-]*$")
}
