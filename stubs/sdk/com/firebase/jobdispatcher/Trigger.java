// Stand-in for firebase-jobdispatcher's Trigger.
package com.firebase.jobdispatcher;

public final class Trigger {

    private Trigger() {
    }

    public static JobTrigger executionWindow(int windowStart, int windowEnd) {
        // No range checks here, unlike the library, which rejects a negative start or an end
        // before the start.
        return new JobTrigger(windowStart, windowEnd);
    }
}
