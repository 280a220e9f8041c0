// Stand-in for Crashlytics Answers (com.crashlytics.android.answers), an analytics service that
// can't be had here and is not served by Maven Central: an invite event with its method.
package com.crashlytics.android.answers;

/** An invite analytics event; putMethod records how the invite went out ("email", "sms"). */
public class InviteEvent {

    private String mMethod;

    public InviteEvent putMethod(String method) {
        mMethod = method;
        return this;
    }

    String getMethod() {
        return mMethod;
    }
}
