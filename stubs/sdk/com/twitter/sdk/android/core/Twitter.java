// Stand-in for Twitter Kit's Twitter entry point: nothing to set up, as sign-in is not available here.
package com.twitter.sdk.android.core;

import android.content.Context;

public class Twitter {

    private Twitter() {
    }

    public static void initialize(Context context) {
    }
}
