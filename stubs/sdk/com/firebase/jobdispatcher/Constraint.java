// Stand-in for firebase-jobdispatcher's Constraint (constraints are recorded, not enforced).
package com.firebase.jobdispatcher;

public final class Constraint {

    public static final int ON_ANY_NETWORK = 2;

    private Constraint() {
    }
}
