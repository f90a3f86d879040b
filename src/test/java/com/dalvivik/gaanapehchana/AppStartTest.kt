/*
 * Drives the start command as a new user would, with its taps given through the taps property, and
 * captures everything it prints. The run passes only if the printed screens reach home showing the
 * game-win fragment.
 */
package com.dalvivik.gaanapehchana

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.ByteArrayOutputStream
import java.io.PrintStream

@Config(qualifiers = "w411dp-h891dp", shadows = [AppDriver.HostContext::class])
@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    /** The README's example run: a new user signs up and plays the first TMK game to its result screen. */
    @Test
    fun startCommandPlaysATmkGameToItsResultScreen() {
        // Each comma-separated entry is one action, done in turn: a name taps by id or shown text,
        // name=value types into a field, and #0 takes a list's first row.
        System.setProperty("taps", "startPlaying,createAccount,firstName=Asha,lastName=Rao,emailId=asha@example.com,password=secret1,signUp," +
                "thumbIcon,recyclerView#0,letsPlay,Chandni Ka Safar,Pyaar Ka Mausam,Chandni Ka Safar,Pyaar Ka Mausam,Chandni Ka Safar")
        val printed = ByteArrayOutputStream()
        val out = System.out
        System.setOut(PrintStream(printed, true))
        // The finally puts back the real output and clears the property even when the run throws,
        // so later tests see neither.
        try {
            AppStart().run()
        } finally {
            System.setOut(out)
            System.clearProperty("taps")
        }
        // The whole capture is the failure message, so a failing run shows every screen it
        // reached.
        assertTrue(printed.toString(), printed.toString().contains("== HomeActivity [GameWinFragment]"))
    }
}
