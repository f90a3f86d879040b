// Stand-in for firebase-jobdispatcher's Lifetime (jobs live in memory, so until the process ends).
package com.firebase.jobdispatcher;

public final class Lifetime {

    public static final int UNTIL_NEXT_BOOT = 1;

    private Lifetime() {
    }
}
