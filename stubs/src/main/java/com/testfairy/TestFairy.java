// Stand-in for TestFairy (com.testfairy), a beta-testing / session-recording service that can't
// be had here and is not served by Maven Central: accepts the call and only logs it.
package com.testfairy;

import android.content.Context;
import android.util.Log;

/** TestFairy.begin(context, appToken) is accepted; no session is recorded. */
public class TestFairy {

    private TestFairy() {
    }

    public static void begin(Context context, String appToken) {
        Log.d("TestFairy", "begin (stand-in, no session recorded)");
    }
}
