// Stand-in for firebase-jobdispatcher's RetryStrategy: exponential backoff from 30 s, at most 1 hour.
package com.firebase.jobdispatcher;

public final class RetryStrategy {

    public static final RetryStrategy DEFAULT_EXPONENTIAL = new RetryStrategy(30, 3600);

    private final int initialBackoff;
    private final int maximumBackoff;

    private RetryStrategy(int initialBackoff, int maximumBackoff) {
        this.initialBackoff = initialBackoff;
        this.maximumBackoff = maximumBackoff;
    }

    /** Delay in seconds before retry number attempt (1, 2, ...). */
    long backoffSeconds(int attempt) {
        return Math.min((long) initialBackoff << Math.min(attempt - 1, 20), maximumBackoff);
    }
}
