// Stand-in for Crashlytics Answers (com.crashlytics.android.answers), an analytics service that
// can't be had here and is not served by Maven Central: accepts events and only logs them.
package com.crashlytics.android.answers;

import android.util.Log;

/** Analytics entry point: each logged event goes to android.util.Log and nowhere else. */
public class Answers {

    private static final String TAG = "Answers";
    private static final Answers INSTANCE = new Answers();

    private Answers() {
    }

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logCustom(CustomEvent event) {
        Log.d(TAG, "custom event: " + event.getName());
    }

    public void logInvite(InviteEvent event) {
        Log.d(TAG, "invite event, method: " + event.getMethod());
    }
}
