// Stand-in for Crashlytics Answers (com.crashlytics.android.answers), an analytics service that
// can't be had here and is not served by Maven Central: a named event.
package com.crashlytics.android.answers;

/** A custom analytics event with its name. */
public class CustomEvent {

    private final String mName;

    public CustomEvent(String name) {
        mName = name;
    }

    String getName() {
        return mName;
    }
}
